package de.braretix.onx.common.business;

import javax.annotation.Nonnull;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Where this installation is reached from outside.
 */
@Component
public class ServerUrlUtil {

  @Value("${server.url}")
  private String _systemDomainPrefix;

  /** The installation's base URL, such as http://localhost:8080/toro. */
  @Nonnull
  public String getSystemDomainPrefix() {
    return _systemDomainPrefix;
  }
}
