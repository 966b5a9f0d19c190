// Stands in for nothing: this is a real LDAP directory server (UnboundID's in-memory directory, unboundid-ldapsdk from
// Maven Central), holding the directory that the onx web app imports persons and user groups from
// (001_de de.braretix.onx.migration.business.LdapDirectory; settings import.ldap.*): the data file
// ldap/directory.ldif beside this class, or the LDIF file at the path of the system property stubs.ldap.data.
package de.braretix.stubs.services;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldif.LDIFReader;

/** The directory dc=example,dc=org on {@code ldap://localhost:port}; bind as {@value #BIND_DN}. */
@ParametersAreNonnullByDefault
public final class LdapServer implements AutoCloseable {

    public static final String BIND_DN = "cn=admin,dc=example,dc=org";
    public static final String PASSWORD = "admin-password";
    public static final String DATA_FILE_PROPERTY = "stubs.ldap.data";

    private final InMemoryDirectoryServer _server;

    private LdapServer(InMemoryDirectoryServer server) {
        _server = server;
    }

    @Nonnull
    public static LdapServer start(int port) throws Exception {
        final InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=org");
        config.addAdditionalBindCredentials(BIND_DN, PASSWORD);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", null, port, null));
        final InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        final String dataFile = System.getProperty(DATA_FILE_PROPERTY);
        try (InputStream data = dataFile != null ? Files.newInputStream(Path.of(dataFile))
                : LdapServer.class.getResourceAsStream("ldap/directory.ldif")) {
            // True clears the directory before the import, so only the file's entries are present.
            server.importFromLDIF(true, new LDIFReader(data));
        }
        server.startListening();
        return new LdapServer(server);
    }

    public int port() {
        return _server.getListenPort();
    }

    @Override
    public void close() {
        _server.shutDown(true);
    }
}
