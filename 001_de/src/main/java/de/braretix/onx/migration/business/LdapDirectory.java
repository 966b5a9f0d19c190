package de.braretix.onx.migration.business;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPURL;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

/**
 * The LDAP directory that persons and user groups are imported from (settings import.ldap.*).
 */
@Component
@ParametersAreNonnullByDefault
public class LdapDirectory {

  private final String _url;
  private final String _bindDn;
  private final String _password;

  public LdapDirectory(@Value("${import.ldap.url}") final String url, @Value("${import.ldap.bindDn}") final String bindDn,
      @Value("${import.ldap.password}") final String password) {
    _url = url;
    _bindDn = bindDn;
    _password = password;
  }

  /**
   * The entries below the base that match the filter, with the attributes asked for.
   *
   * @throws ImportException when the directory cannot be read
   */
  @Nonnull
  public List<SearchResultEntry> search(final String baseDn, final String filter, final String... attributes) {
    try {
      // The URL is parsed on every search, so a malformed setting makes the search fail rather
      // than startup, and is reported as ImportException.
      final LDAPURL url = new LDAPURL(_url);
      // Opens and binds a new connection for each search; try-with-resources closes it even when
      // the search throws.
      try (LDAPConnection connection = new LDAPConnection(url.getHost(), url.getPort(), _bindDn, _password)) {
        // SUB scope searches the whole subtree below the base, the base entry included.
        return connection.search(baseDn, SearchScope.SUB, filter, attributes).getSearchEntries();
      }
    } catch (LDAPException e) {
      throw new ImportException("The directory " + _url + " cannot be read: " + e.getMessage(), e);
    }
  }
}
