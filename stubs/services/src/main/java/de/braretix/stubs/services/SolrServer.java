/*
 * Real Solr 9 (solr-core from Maven Central) for the chat service's search: its clients
 * (002_chat config/SolrConfiguration*.kt, HttpJdkSolrClient with basic auth) talk to
 * http://localhost:<port>/solr/chat and /solr/common; search/SolrIndexService writes both cores,
 * business/ChatCoreSearchService and CommonCoreSearchService query the handlers justSearch and
 * suggest, search/SolrHealthIndicator runs *:* on each. The cores' schema and handler config are
 * the chat service's own (002_chat/src/main/resources/solr/{chat,common}/conf), served here as
 * config sets. Solr runs in Jetty 10, its own servlet container, under /solr.
 */
package de.braretix.stubs.services;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.solr.core.CoreContainer;
import org.apache.solr.security.Sha256AuthenticationProvider;
import org.apache.solr.servlet.CoreContainerProvider;
import org.apache.solr.servlet.SolrDispatchFilter;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlet.Source;

/**
 * Starts Solr on localhost:port under /solr with the cores chat and common, behind basic
 * authentication (user and password are the chat service's just.solr.username/password). The
 * index lives in a temporary Solr home that closing removes.
 */
@ParametersAreNonnullByDefault
public final class SolrServer implements AutoCloseable {

    public static final String USERNAME = "solr";
    public static final String PASSWORD = "SolrRocks";
    public static final List<String> CORES = List.of("chat", "common");
    /** Folder holding {chat,common}/conf; found from the working directory when not set. */
    public static final String CONFIG_SETS_PROPERTY = "stubs.solr.configSets";
    private static final String CONFIG_SETS = "002_chat/src/main/resources/solr";

    private final Server _jetty;
    private final Path _home;

    private SolrServer(Server jetty, Path home) {
        _jetty = jetty;
        _home = home;
    }

    @Nonnull
    public static SolrServer start(int port) throws Exception {
        final Path configSets = findConfigSets();
        final Path home = Files.createTempDirectory("stubs-solr");
        if (System.getProperty("solr.log.dir") == null) {
            System.setProperty("solr.log.dir", home.toString());
        }
        Files.writeString(home.resolve("solr.xml"), "<solr><str name=\"configSetBaseDir\">"
                + configSets + "</str></solr>");
        Files.writeString(home.resolve("security.json"), "{\"authentication\": {\"class\": \"solr.BasicAuthPlugin\","
                + " \"blockUnknown\": true, \"credentials\": {\"" + USERNAME + "\": \""
                + Sha256AuthenticationProvider.getSaltedHashedValue(PASSWORD) + "\"}}}");
        for (String core : CORES) {
            Files.createDirectories(home.resolve(core));
            Files.writeString(home.resolve(core).resolve("core.properties"), "name=" + core + "\nconfigSet="
                    + core + "\ndataDir=" + home.resolve(core).resolve("data") + "\n", StandardCharsets.UTF_8);
        }
        final Server jetty = new Server();
        final ServerConnector connector = new ServerConnector(jetty);
        connector.setHost("localhost");
        connector.setPort(port);
        jetty.addConnector(connector);
        final ServletContextHandler context = new ServletContextHandler(jetty, "/solr");
        context.setAttribute(SolrDispatchFilter.SOLRHOME_ATTRIBUTE, home.toString());
        context.setAttribute(SolrDispatchFilter.PROPERTIES_ATTRIBUTE, new Properties());
        context.addEventListener(new CoreContainerProvider());
        final FilterHolder dispatch = context.getServletHandler().newFilterHolder(Source.EMBEDDED);
        dispatch.setHeldClass(SolrDispatchFilter.class);
        context.addFilter(dispatch, "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(new NotFound()), "/");
        final SolrServer server = new SolrServer(jetty, home);
        try {
            jetty.start();
            final CoreContainer cores = ((SolrDispatchFilter) dispatch.getFilter()).getCores();
            cores.waitForLoadingCoresToFinish(120_000);
            final Map<String, CoreContainer.CoreLoadFailure> failures = cores.getCoreInitFailures();
            if (!failures.isEmpty() || !cores.getLoadedCoreNames().containsAll(CORES)) {
                throw new IllegalStateException("Solr cores did not load: " + failures.keySet(),
                        failures.values().stream().map(f -> f.exception).findFirst().orElse(null));
            }
        } catch (Exception e) {
            server.close();
            throw e;
        }
        return server;
    }

    /**
     * The config sets' folder: the system property, or 002_chat's, looked for from the working
     * directory upwards (the launcher runs from the repository root or from stubs/services).
     */
    @Nonnull
    private static Path findConfigSets() {
        final String configured = System.getProperty(CONFIG_SETS_PROPERTY);
        if (configured != null) {
            return Path.of(configured).toAbsolutePath();
        }
        for (Path dir = Path.of("").toAbsolutePath(); dir != null; dir = dir.getParent()) {
            if (Files.isDirectory(dir.resolve(CONFIG_SETS).resolve("chat/conf"))) {
                return dir.resolve(CONFIG_SETS);
            }
        }
        throw new IllegalStateException("No " + CONFIG_SETS + " above " + Path.of("").toAbsolutePath()
                + "; set -D" + CONFIG_SETS_PROPERTY);
    }

    /**
     * Runs Solr alone, for a test of a program whose libraries do not fit Solr's (001_de's WebAppTest):
     * on the port given (0: a free one), printing "SOLR_PORT &lt;port&gt;" once the cores are loaded, until
     * its standard input ends (the test's JVM ended).
     */
    public static void main(String[] args) throws Exception {
        try (SolrServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0)) {
            System.out.println("SOLR_PORT " + server.port());
            System.out.flush();
            while (System.in.read() >= 0) {
                // waits for the end of the input
            }
        }
    }

    /** The port Solr listens on (the one asked for, or a free one for 0). */
    public int port() {
        return ((ServerConnector) _jetty.getConnectors()[0]).getLocalPort();
    }

    @Override
    public void close() throws Exception {
        try {
            _jetty.stop();
        } finally {
            try (Stream<Path> files = Files.walk(_home)) {
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
    }

    /** Answers what Solr does not handle, as Solr's own Jetty setup does. */
    private static final class NotFound extends HttpServlet {

        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

}
