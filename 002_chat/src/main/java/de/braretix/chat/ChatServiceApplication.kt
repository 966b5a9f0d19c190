/*
 * Starts the chat service as a Spring Boot application and leaves out the auto-configuration that
 * would otherwise set up a default user details service.
 */
package de.braretix.chat

import org.springframework.boot.SpringApplication
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.security.autoconfigure.UserDetailsServiceAutoConfiguration

/**
 * Spring Boot based chat service.
 */

@SpringBootApplication(
    exclude = [UserDetailsServiceAutoConfiguration::class]
)
class ChatServiceApplication

fun main(args: Array<String>) {
    // Command-line arguments are passed on to Spring unchanged.
    SpringApplication.run(ChatServiceApplication::class.java, *args)
}
