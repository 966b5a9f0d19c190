/*
 * Exercises the import RPC against the stubs' LDAP directory: a non-admin is refused, persons and
 * then user groups are imported into TENANT, the admin gets a result mail, and another tenant's
 * imported rows stay untouched. Three further import operations must fail with
 * ImportFailedException, and after the directory is closed the group import fails and logs an
 * error, which the captured output proves.
 */
package de.braretix.onx.migration;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Arrays;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.mock.web.MockHttpSession;

import com.icegreen.greenmail.util.GreenMailUtil;

import de.braretix.onx.GwtRpcTest;
import de.braretix.onx.migration.presentation.shared.ImportController;
import de.braretix.onx.migration.shared.model.ImportResult;

/**
 * The import RPC: persons and user groups from the stubs' LDAP directory, the result mail, the
 * imports without a service here, and a failed import.
 */
@ExtendWith(OutputCaptureExtension.class)
class ImportTest extends GwtRpcTest {

  /**
   * Failed calls answer with //EX, and the serialized answer carries this exception's class name.
   */
  private static final String FAILED = "de.braretix.onx.migration.presentation.shared.model.ImportFailedException";

  @Test
  void personsAndUserGroupsComeFromTheDirectory(final CapturedOutput output) throws Exception {
    final long admin = person("ACTIVE", true);
    final MockHttpSession session = signIn(admin);
    // refused: the permission error is no ImportFailedException, so the client gets a failed call
    assertThat(call(signIn(person("ACTIVE", false)), ImportController.class, "importExternalPersons"))
        .doesNotStartWith("//OK");

    // another tenant's imported person and user group are not the import's to remove
    final UUID otherTenant = UUID.randomUUID();
    // Carol has an external id but belongs to another tenant, so an import that removed unknown
    // externals across tenants would touch her.
    jdbc.update("INSERT INTO person (tenant_id, email, first_name, last_name, status, external_id) "
        + "VALUES (?, 'carol@example.org', 'Carol', 'Clark', 'ACTIVE', 'carol')", otherTenant);
    jdbc.update("INSERT INTO user_group (id, tenant_id, name, external_id) VALUES (?, ?, 'Sales', 'cn=sales')",
        UUID.randomUUID(), otherTenant);

    // ImportResult's fields by name (created, removed, updated), last first, then its type
    assertThat(call(session, ImportController.class, "importExternalPersons"))
        .isEqualTo("//OK[0,0,2,1,[\"" + typeName(ImportResult.class) + "\"],0,7]");
    // Only TENANT's active persons with an external id, ordered by email, must be exactly the two
    // directory entries.
    assertThat(jdbc.queryForList("SELECT first_name || ' ' || last_name FROM person WHERE tenant_id = ? "
        + "AND external_id IS NOT NULL AND status = 'ACTIVE' ORDER BY email", String.class, TENANT))
        .containsExactly("Alice Arendt", "Bob Brandt");
    assertThat(Arrays.stream(mail.receivedMessages()).map(GreenMailUtil::getHeaders))
        .anyMatch(headers -> headers.contains("To: " + email(admin)) && headers.contains("Import der Personen"));
    // Repeating the import against the same directory creates, removes and updates nothing.
    assertThat(call(session, ImportController.class, "importExternalPersons")).startsWith("//OK[0,0,0,1,");

    // One user group is created from the directory.
    assertThat(call(session, ImportController.class, "importExternalUserGroups")).startsWith("//OK[0,0,1,1,");
    // The imported Engineering group must hold both imported persons as members.
    assertThat(jdbc.queryForList("SELECT p.email FROM user_group g JOIN user_group_member m ON m.user_group_id = g.id "
        + "JOIN person p ON p.id = m.person_id WHERE g.name = 'Engineering' ORDER BY p.email", String.class))
        .containsExactly("alice@example.org", "bob@example.org");
    assertThat(jdbc.queryForList("SELECT status FROM person WHERE tenant_id = ? UNION ALL SELECT name FROM user_group "
        + "WHERE tenant_id = ?", String.class, otherTenant, otherTenant)).containsExactly("ACTIVE", "Sales");

    for (String entityImport : new String[] {"importExternalEntities", "removeObsoleteEntities",
        "importExternalMemberships"}) {
      // None of these three imports has a service in this setup, so each answers //EX with a
      // message containing "No ".
      assertThat(call(session, ImportController.class, entityImport)).startsWith("//EX").contains(FAILED, "No ");
    }

    // Closing the LDAP stub makes the directory unreadable for the next import.
    ldap.close();
    assertThat(call(session, ImportController.class, "importExternalUserGroups")).startsWith("//EX")
        .contains(FAILED, "cannot be read");
    // The failure must also be logged at ERROR with the IMPORTLOG marker text.
    assertThat(output).contains("ERROR", "IMPORTLOG", "Import of user groups failed");
  }
}
