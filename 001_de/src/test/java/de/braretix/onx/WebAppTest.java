/*
 * Boots the application on a random port against embedded PostgreSQL and Kafka and a set of helper
 * HTTP, LDAP, mail and Solr servers, all started in servers() before the Spring context and wired
 * in as properties. Those servers sit in static fields guarded by null checks, so later test
 * classes reuse them even when they get a context of their own. Subclasses drive the app through
 * MockMvc or an HtmlUnit browser, create persons directly in the person table with the shared
 * PASSWORD, and change rows of the settings table; every settings row is deleted and reloaded
 * after each test. EntityController is replaced by a proxy that answers only getAppForGlobalId,
 * from ITEM_APPS.
 */
package de.braretix.onx;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.htmlunit.HttpMethod;
import org.htmlunit.StringWebResponse;
import org.htmlunit.WebClient;
import org.htmlunit.WebRequest;
import org.htmlunit.WebResponse;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.util.NameValuePair;
import org.htmlunit.util.WebConnectionWrapper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

import com.ellebex.toro.admin.shared.server.superoperty.Settings;

import de.braretix.onx.appswitcher.shared.model.CoreApp;
import de.braretix.onx.container.presentation.shared.EntityController;
import de.braretix.onx.container.shared.model.GlobalId;
import de.braretix.onx.server.OnxApplication;
import de.braretix.stubs.services.DriveStandIn;
import de.braretix.stubs.services.FrontendStandIn;
import de.braretix.stubs.services.LdapServer;
import de.braretix.stubs.services.MailServer;
import de.braretix.stubs.services.PeopleStandIn;
import de.braretix.stubs.services.SearchStandIn;
import de.braretix.stubs.services.WikiStandIn;
import io.zonky.test.db.postgres.embedded.EmbeddedPostgres;
import ro.isdc.wro.http.WroFilter;

/**
 * The web app started from its own start class on an in-process PostgreSQL (database toro, as
 * stubs/services starts it), driven through MockMvc with its security filter chains, and through a
 * browser (HtmlUnit) on its port for the client.
 */
@SpringBootTest(classes = OnxApplication.class, webEnvironment = WebEnvironment.RANDOM_PORT)
@Import(WebAppTest.EntityApps.class)
@AutoConfigureMockMvc
public abstract class WebAppTest {

  /**
   * Every person inserted by person() belongs to this tenant, and the LDAP import is given the
   * same id.
   */
  protected static final UUID TENANT = UUID.fromString("7e000000-0000-4000-8000-000000000001");
  /**
   * Each person gets this password hashed by the app's encoder; the sign-in helpers send it in
   * clear.
   */
  protected static final String PASSWORD = "secret-password";

  /**
   * Null until the first servers() call, which creates the database toro in it once.
   */
  private static EmbeddedPostgres _postgres;
  /**
   * One broker on a free port (port 0); it is started only by afterPropertiesSet in servers().
   */
  protected static final EmbeddedKafkaBroker KAFKA = new EmbeddedKafkaBroker(1).kafkaPorts(0);
  protected static DriveStandIn drive;
  protected static PeopleStandIn people;
  protected static WikiStandIn wiki;
  protected static SearchStandIn search;
  /** The port of Solr (cores chat and common), which runs in a JVM of its own. */
  protected static int solrPort;
  protected static FrontendStandIn frontend;
  protected static LdapServer ldap;
  protected static MailServer mail;

  /**
   * The apps of the items that the tests name (the web app keeps no entities or posts, so its
   * entity service has no server): the entity service's getAppForGlobalId for the tests, which
   * answer null for any other item and refuse its other calls.
   */
  protected static final Map<String, CoreApp> ITEM_APPS = new ConcurrentHashMap<>();

  @TestConfiguration
  static class EntityApps {
    @Bean
    EntityController entityController() {
      // A JDK proxy sends every call, including toString, equals and hashCode, through this
      // handler, so any of them besides getAppForGlobalId throws UnsupportedOperationException.
      return (EntityController) Proxy.newProxyInstance(EntityController.class.getClassLoader(),
          new Class<?>[] {EntityController.class}, (proxy, method, args) -> {
            if (!method.getName().equals("getAppForGlobalId")) {
              throw new UnsupportedOperationException(method.getName());
            }
            // The lookup key is the GlobalId's string form; an item with no entry in ITEM_APPS
            // yields null.
            return ITEM_APPS.get(((GlobalId) args[0]).asString());
          });
    }
  }

  /**
   * The real HTTP port, needed by openShell, since the browser does not go through MockMvc.
   */
  @LocalServerPort
  protected int port;
  @Autowired
  protected MockMvc mvc;
  @Autowired
  protected JdbcTemplate jdbc;
  @Autowired
  protected Settings settings;
  @Autowired
  private PasswordEncoder _passwordEncoder;

  @DynamicPropertySource
  static void servers(final DynamicPropertyRegistry registry) throws Exception {
    if (_postgres == null) {
      // A single server for the JVM; each later context points at the same database.
      _postgres = EmbeddedPostgres.builder().start();
      try (Connection connection = _postgres.getPostgresDatabase().getConnection();
          Statement statement = connection.createStatement()) {
        statement.execute("CREATE DATABASE toro");
      }
    }
    registry.add("spring.datasource.url", () -> _postgres.getJdbcUrl("postgres", "toro"));
    // All helper servers are started together the first time, with Kafka first because the people
    // server is given the broker addresses.
    if (drive == null) {
      KAFKA.afterPropertiesSet();
      people = PeopleStandIn.start(0, KAFKA.getBrokersAsString());
      drive = DriveStandIn.start(0);
      wiki = WikiStandIn.start(0);
      search = SearchStandIn.start(0);
      // Blocks until the Solr process reports its port, or fails if the process ends first.
      solrPort = startSolr();
      frontend = FrontendStandIn.start(0);
      ldap = LdapServer.start(0);
      mail = MailServer.start(0);
    }
    registry.add("spring.kafka.bootstrap-servers", KAFKA::getBrokersAsString);
    registry.add("just-drive.api.url", () -> "http://localhost:" + drive.port() + "/api");
    registry.add("just-people.api.url", () -> "http://localhost:" + people.port() + "/api");
    registry.add("just.people.internal.url", () -> "http://localhost:" + people.port() + "/internal");
    registry.add("just.drive.internal.url", () -> "http://localhost:" + drive.port() + "/internal");
    registry.add("just.wiki.internal.url", () -> "http://localhost:" + wiki.port() + "/internal");
    registry.add("just.search.internal.url", () -> "http://localhost:" + search.port() + "/internal");
    // Only the common core is passed to the app.
    registry.add("just.solr.common.url", () -> "http://localhost:" + solrPort + "/solr/common");
    registry.add("just.client.libs.path", () -> "http://localhost:" + frontend.port() + "/just-client-libs/");
    registry.add("just-news.app.url", () -> "http://localhost:" + frontend.port() + "/news/news.bundle.js");
    registry.add("just-people.app.url", () -> "http://localhost:" + frontend.port() + "/people/people.bundle.js");
    registry.add("just-search.libs.url", () -> "http://localhost:" + frontend.port() + "/search/search.bundle.js");
    registry.add("just-connect.libs.url", () -> "http://localhost:" + frontend.port() + "/connect/connect-libs.js");
    registry.add("just-connect.app.url", () -> "http://localhost:" + frontend.port() + "/connect/connect.js");
    registry.add("just-holmes.analytics.url", () -> "http://localhost:" + frontend.port() + "/holmes/analytics.js");
    registry.add("import.ldap.url", () -> "ldap://localhost:" + ldap.port());
    registry.add("import.tenantId", TENANT::toString);
    // Every server was started on port 0, so these URLs use the port each one reports.
    registry.add("spring.mail.port", () -> mail.port());
  }

  /**
   * Starts stubs/services' SolrServer in a JVM of its own, on the runtime classpath of stubs/services
   * (Solr's libraries do not fit Boot 2.7's); it ends with this JVM. Returns its port.
   */
  private static int startSolr() throws IOException {
    // The path is resolved against the working directory, so the tests must run from a directory
    // next to stubs/services whose build has written that file.
    final String classpath = Files.readString(Paths.get("../stubs/services/target/runtime-classpath.txt"));
    final Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "-Xmx1g", "-cp", classpath, "de.braretix.stubs.services.SolrServer", "0")
        .redirectError(new File("target/solr-server.log")).start();
    // Solr runs in another process, so the hook stops it when this JVM exits.
    Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
    final BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(),
        StandardCharsets.UTF_8));
    // Reads stdout line by line until the announcement, for example "SOLR_PORT 41234" gives 41234;
    // if stdout ends before any such line, the start is reported as failed.
    for (String line = output.readLine(); line != null; line = output.readLine()) {
      if (line.startsWith("SOLR_PORT ")) {
        return Integer.parseInt(line.substring("SOLR_PORT ".length()));
      }
    }
    throw new IllegalStateException("Solr did not start, see target/solr-server.log");
  }

  /** Signs the person in with the login form; the session is theirs. */
  protected MockHttpSession signIn(final long personId) throws Exception {
    final MockHttpSession session = new MockHttpSession();
    mvc.perform(post("/login/authorize").session(session).param("username", email(personId)).param("password", PASSWORD))
        .andExpect(redirectedUrl("/html"));
    return session;
  }

  /**
   * Signs the person in with a browser (HtmlUnit) and opens the app shell with the client and the
   * tests' hooks ({@code window.jucoTest}, module jucotest), once the client has started.
   */
  protected HtmlPage openShell(final WebClient browser, final long personId) throws Exception {
    // The compile runs only for the first browser test in the JVM; later calls return at once.
    compileClientHooks();
    browser.getOptions().setCssEnabled(false);
    browser.getOptions().setThrowExceptionOnScriptError(true);
    // the other apps' bundles that have no stand-in answer 404, as they do without their apps
    browser.getOptions().setThrowExceptionOnFailingStatusCode(false);
    // Constructing the wrapper with the browser installs it as the browser's connection, so the
    // anonymous object needs no variable.
    new WebConnectionWrapper(browser) {
      @Override
      public WebResponse getResponse(final WebRequest request) throws IOException {
        final WebResponse response = super.getResponse(request);
        // Only the shell page is rewritten, swapping the client's bootstrap script for the test
        // module's so the hooks load in its place.
        return request.getUrl().getPath().equals("/toro/html")
            ? new StringWebResponse(response.getContentAsString().replace("/juco/juco.nocache.js",
                "/jucotest/jucotest.nocache.js"), request.getUrl())
            : response;
      }
    };
    // The real server serves the app under the /toro context path, unlike the MockMvc paths.
    final WebRequest login = new WebRequest(new URL("http://localhost:" + port + "/toro/login/authorize"),
        HttpMethod.POST);
    login.setRequestParameters(List.of(new NameValuePair("username", email(personId)),
        new NameValuePair("password", PASSWORD)));
    final HtmlPage page = browser.getPage(login);
    assertThat(page.getUrl().getPath()).isEqualTo("/toro/html");
    // Polls at most 100 times for 100 ms each, about ten seconds; if the hooks never appear the
    // page is returned anyway and the caller's use of jucoTest will fail.
    for (int i = 0; i < 100 && page.executeJavaScript("window.jucoTest").getJavaScriptResult() == null; i++) {
      browser.waitForBackgroundJavaScript(100);
    }
    return page;
  }

  private static boolean _clientHooksCompiled;

  /** Compiles the client with the tests' hooks into the static resources of the test classes. */
  private static synchronized void compileClientHooks() throws Exception {
    if (_clientHooksCompiled) {
      return;
    }
    final Process compiler = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "-Xmx2g", "-cp", String.join(File.pathSeparator, "src/main/java", "../003_api/src/main/java", "src/test/java",
            System.getProperty("java.class.path")),
        "com.google.gwt.dev.Compiler", "-war", "target/test-classes/static", "-workDir", "target/gwt-test-work",
        "-logLevel", "WARN", "jucotest").redirectErrorStream(true)
        .redirectOutput(new File("target/gwt-test-compile.log")).start();
    assertThat(compiler.waitFor()).as("GWT compile of jucotest, see target/gwt-test-compile.log").isZero();
    _clientHooksCompiled = true;
  }

  /** The person's user token: the just-id cookie that signing in gives. */
  protected String token(final long personId) throws Exception {
    // Signs in with a new session, then requests /login with it, the request that sets just-id.
    return mvc.perform(get("/login").session(signIn(personId))).andReturn().getResponse().getCookie("just-id").getValue();
  }

  @Autowired
  private WroFilter _wroFilter;
  @Autowired
  private ServletContext _servletContext;

  /** MockMvc runs the filters without the container's init, which the wro filter needs. */
  @BeforeEach
  void initWroFilter() throws ServletException {
    // The configuration is null only before init, so init runs once for the shared filter bean.
    if (_wroFilter.getConfiguration() == null) {
      _wroFilter.init(new MockFilterConfig(_servletContext));
    }
  }

  @AfterEach
  void resetSettings() {
    // Removes every row, not just the ones this test wrote, then reloads so the app drops its
    // cached values.
    jdbc.update("DELETE FROM settings");
    settings.reload();
  }

  protected void setting(final String name, final String value) {
    // An upsert: the value is bound twice, once for the insert and once for the update on an
    // existing name.
    jdbc.update("INSERT INTO settings (name, value) VALUES (?, ?) ON CONFLICT (name) DO UPDATE SET value = ?", name,
        value, value);
    settings.reload();
  }

  /** A new person of the test tenant with the given status; returns the id. */
  protected long person(final String status, final boolean administrator) {
    // A random address keeps persons apart across tests that share the database.
    final String email = UUID.randomUUID() + "@example.org";
    // RETURNING id gives the generated key in the same statement.
    return jdbc.queryForObject("INSERT INTO person (tenant_id, email, password_hash, first_name, last_name, status, "
        + "administrator) VALUES (?, ?, ?, 'Test', 'Person', ?, ?) RETURNING id", Long.class, TENANT, email,
        _passwordEncoder.encode(PASSWORD), status, administrator);
  }

  protected String email(final long personId) {
    // queryForObject throws if no person has this id.
    return jdbc.queryForObject("SELECT email FROM person WHERE id = ?", String.class, personId);
  }
}
