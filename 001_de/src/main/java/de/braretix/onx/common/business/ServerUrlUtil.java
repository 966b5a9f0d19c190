package de.braretix.onx.common.business;

import java.net.URI;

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

  /** The port of the base URL; the scheme's port when the URL names none. */
  public int getSystemPort() {
    // A malformed server.url makes URI.create throw here.
    final URI uri = URI.create(_systemDomainPrefix);
    if (uri.getPort() != -1) {
      return uri.getPort();
    }
    return "https".equals(uri.getScheme()) ? 443 : 80;
  }

  /** Where the client loads static files from: this installation. */
  @Nonnull
  public String getStaticResourcePrefix() {
    return _systemDomainPrefix;
  }

  /** Where the client sends its service calls to: this installation. */
  @Nonnull
  public String getDynamicResourcePrefix() {
    return _systemDomainPrefix;
  }
}
