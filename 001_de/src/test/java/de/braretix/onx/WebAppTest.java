package de.braretix.onx;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

import com.ellebex.toro.admin.shared.server.superoperty.Settings;

import de.braretix.onx.server.OnxApplication;
import io.zonky.test.db.postgres.embedded.EmbeddedPostgres;
import ro.isdc.wro.http.WroFilter;

/**
 * The web app started from its own start class on an in-process PostgreSQL (database toro, as
 * stubs/services starts it), driven through MockMvc with its security filter chains.
 */
@SpringBootTest(classes = OnxApplication.class)
@AutoConfigureMockMvc
public abstract class WebAppTest {

  protected static final UUID TENANT = UUID.fromString("7e000000-0000-4000-8000-000000000001");
  protected static final String PASSWORD = "secret-password";

  private static EmbeddedPostgres _postgres;

  @Autowired
  protected MockMvc mvc;
  @Autowired
  protected JdbcTemplate jdbc;
  @Autowired
  protected Settings settings;
  @Autowired
  private PasswordEncoder _passwordEncoder;

  @DynamicPropertySource
  static void database(final DynamicPropertyRegistry registry) throws IOException, SQLException {
    if (_postgres == null) {
      _postgres = EmbeddedPostgres.builder().start();
      try (Connection connection = _postgres.getPostgresDatabase().getConnection();
          Statement statement = connection.createStatement()) {
        statement.execute("CREATE DATABASE toro");
      }
    }
    registry.add("spring.datasource.url", () -> _postgres.getJdbcUrl("postgres", "toro"));
  }

  @Autowired
  private WroFilter _wroFilter;
  @Autowired
  private ServletContext _servletContext;

  /** MockMvc runs the filters without the container's init, which the wro filter needs. */
  @BeforeEach
  void initWroFilter() throws ServletException {
    if (_wroFilter.getConfiguration() == null) {
      _wroFilter.init(new MockFilterConfig(_servletContext));
    }
  }

  @AfterEach
  void resetSettings() {
    jdbc.update("DELETE FROM settings");
    settings.reload();
  }

  protected void setting(final String name, final String value) {
    jdbc.update("INSERT INTO settings (name, value) VALUES (?, ?) ON CONFLICT (name) DO UPDATE SET value = ?", name,
        value, value);
    settings.reload();
  }

  /** A new person of the test tenant with the given status; returns the id. */
  protected long person(final String status, final boolean administrator) {
    final String email = UUID.randomUUID() + "@example.org";
    return jdbc.queryForObject("INSERT INTO person (tenant_id, email, password_hash, first_name, last_name, status, "
        + "administrator) VALUES (?, ?, ?, 'Test', 'Person', ?, ?) RETURNING id", Long.class, TENANT, email,
        _passwordEncoder.encode(PASSWORD), status, administrator);
  }

  protected String email(final long personId) {
    return jdbc.queryForObject("SELECT email FROM person WHERE id = ?", String.class, personId);
  }
}
