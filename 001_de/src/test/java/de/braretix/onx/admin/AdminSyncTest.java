package de.braretix.onx.admin;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

import com.ellebex.toro.admin.presentation.client.AdminController;

import de.braretix.onx.GwtRpcTest;

/**
 * The admin RPC's sync and republish jobs: what the web app holds reaches Kafka (read by the chat
 * and permission services) and the people, drive and wiki stand-ins.
 */
class AdminSyncTest extends GwtRpcTest {

  @Test
  void syncJobsHandThePersonsChatsAndDocumentsOn() throws Exception {
    final long admin = person("ACTIVE", true);
    final long member = person("ACTIVE", false);
    final UUID chat = UUID.randomUUID();
    jdbc.update("INSERT INTO conversation (id, type, tenant_id) VALUES (?, 'MULTI_USER_CHAT', ?)", chat, TENANT);
    jdbc.update("INSERT INTO conversation_participant (conversation_id, participant_id, deleted, "
        + "deleted_with_conversation) VALUES (?, ?, FALSE, FALSE)", chat, member);
    jdbc.update("INSERT INTO conversation_message (id, conversation_id, message_type, from_person_id) "
        + "VALUES (?, ?, 'TEXT', ?)", chat, chat, member);
    jdbc.update("INSERT INTO conversation_attachment (id, message_id, document_id) VALUES (?, ?, 'doc-1')", chat, chat);
    final MockHttpSession session = signIn(admin);
    for (String job : new String[] {"syncPersonData", "syncAllPermissions", "republishAllTenants", "syncJustPeople",
        "syncJustDrive", "syncDocuments", "syncPrivacySettings", "syncPeopleUserGroups", "syncRoles",
        "syncEntityItems", "indexEntityAnchors", "adjustEntityStatus", "migrateWorkstreamImagesIntoDrive",
        "runMigrateNotificationJob", "runDriveHistoryCompactionJob"}) {
      assertThat(call(session, AdminController.class, job)).as(job).isEqualTo("//OK[[],0,7]");
    }
    assertThat(records("just.persons").get("PROFILE," + member))
        .contains("\"tenantId\":\"TENANT," + TENANT + "\"", "\"fullName\":\"Test Person\"", "\"active\":true");
    assertThat(records("just.permission.items")).containsKeys("PROFILE," + member, "CHAT," + chat, "TENANT," + TENANT);
    assertThat(records("just.permission.roleAssignments").get("CHAT," + chat)).contains("PROFILE#" + member);
    assertThat(records("just.permission.roleAssignments").get("TENANT," + TENANT))
        .contains("\"MANAGE\":[", "PROFILE#" + admin);
    assertThat(REST.getForObject("http://localhost:" + people.port() + "/internal/people/" + member, String.class))
        .contains("\"fullName\":\"Test Person\"");
    assertThat(jobs(people.port())).contains("\"syncPermissions\"", "\"syncPrivacySettings\"", "PROFILE," + member);
    assertThat(jobs(drive.port())).contains("\"sync\"", "\"syncPermissions\"", "\"historyCompaction\"",
        "{\"job\":\"syncDocuments\",\"body\":{\"documents\":[\"doc-1\"]}");
    assertThat(jobs(wiki.port())).contains("\"syncPermissions\"");
  }
}
