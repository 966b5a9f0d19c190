/*
 * Posts commands to ejabberd's REST API at the configured base URL plus the command name, and
 * turns an empty or non-zero answer into an IllegalStateException. The RestTemplate is built
 * lazily on first use, with an SSL socket factory whose trust store holds only the configured
 * certificate file. The certificate is therefore read at the first call, not at startup.
 */
package de.braretix.onx.chat.integration.admin;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * Calls commands of ejabberd's HTTPS REST API (mod_http_api), as the chat service does: without
 * credentials (ejabberd allows them by address, see stubs/ejabberd), trusting the certificate
 * that stubs/ejabberd/run.sh makes. Users are named &lt;person id&gt;@&lt;domain&gt;.
 */
@Component
@ParametersAreNonnullByDefault
public class EjabberdClient {

  private final String _apiUrl;
  private final String _domain;
  private final String _certificate;
  /**
   * Volatile so that a template built by one thread is seen fully by others; two threads racing on
   * the first call may each build one, and the last assignment stays.
   */
  private volatile RestTemplate _restTemplate;

  public EjabberdClient(@Value("${xmpp.restApiUrl}") final String apiUrl, @Value("${xmpp.domain}") final String domain,
      @Value("${xmpp.certificate}") final String certificate) {
    _apiUrl = apiUrl;
    _domain = domain;
    _certificate = certificate;
  }

  @Nonnull
  public String getDomain() {
    return _domain;
  }

  @Nonnull
  public String jid(final long personId) {
    // E.g. person id 42 on domain d gives 42@d.
    return personId + "@" + _domain;
  }

  /**
   * Runs the command with the arguments and returns its answer (0 for success of most commands).
   */
  @Nonnull
  public <T> T call(final String command, final Map<String, ?> arguments, final Class<T> answerType) {
    // The command is appended to the URL as it is, so the configured URL has to end with the path
    // separator, e.g. base .../api/ and command register give .../api/register.
    final T answer = restTemplate().postForObject(_apiUrl + command, arguments, answerType);
    if (answer == null) {
      throw new IllegalStateException("ejabberd answered nothing to " + command);
    }
    return answer;
  }

  /** Runs a command that answers 0 on success. */
  public void run(final String command, final Map<String, ?> arguments) {
    final Integer result = call(command, arguments, Integer.class);
    // Any answer other than 0, e.g. 1, raises an error that names the command and its arguments.
    if (result != 0) {
      throw new IllegalStateException("ejabberd command " + command + " failed (" + result + "): " + arguments);
    }
  }

  @Nonnull
  private RestTemplate restTemplate() {
    if (_restTemplate == null) {
      final SSLSocketFactory socketFactory = trustingCertificate();
      _restTemplate = new RestTemplate(new SimpleClientHttpRequestFactory() {
        @Override
        protected void prepareConnection(final HttpURLConnection connection, final String httpMethod)
            throws IOException {
          // Plain HTTP connections keep their default socket factory; only HTTPS ones get the
          // custom factory, set before the default preparation runs.
          if (connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(socketFactory);
          }
          super.prepareConnection(connection, httpMethod);
        }
      });
    }
    return _restTemplate;
  }

  @Nonnull
  private SSLSocketFactory trustingCertificate() {
    try (InputStream in = Files.newInputStream(Path.of(_certificate))) {
      final KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
      // Loading with null creates an empty key store, so the certificate added next is its only
      // trusted entry.
      trustStore.load(null, null);
      trustStore.setCertificateEntry("ejabberd", CertificateFactory.getInstance("X.509").generateCertificate(in));
      final TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      trust.init(trustStore);
      final SSLContext context = SSLContext.getInstance("TLS");
      context.init(null, trust.getTrustManagers(), null);
      return context.getSocketFactory();
    } catch (IOException | GeneralSecurityException e) {
      throw new IllegalStateException("Cannot read ejabberd's certificate " + _certificate, e);
    }
  }
}
