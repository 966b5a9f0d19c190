/*
 * Spring Boot entry point: main starts the application context, which scans the listed base
 * packages for components, and the class declares two clock beans for injection.
 */
package de.braretix.onx.server;

import java.time.Clock;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * Starts the onx web application: its pages, services and mobile chat API.
 */
@SpringBootApplication(scanBasePackages = {"de.braretix.onx", "de.braretix.auth", "de.braretix.web",
    "com.ellebex.toro", "de.braretix.chat.api"})
public class OnxApplication {

  public static void main(final String[] args) {
    SpringApplication.run(OnxApplication.class, args);
  }

  @Bean
  public Clock clock() {
    // Code that injects java.time.Clock gets UTC times.
    return Clock.systemUTC();
  }

  // A second clock of the toolbox library's own type, for code that asks for that type instead of
  // java.time.Clock.
  @Bean
  public de.braretix.toolbox.clock.Clock jodaClock() {
    return new de.braretix.toolbox.clock.Clock();
  }
}
