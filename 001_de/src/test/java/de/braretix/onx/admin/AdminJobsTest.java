/*
 * Drives the administrator RPC service through GWT-RPC calls on signed-in sessions. Each admin
 * action is checked where it lands: the database, the settings bean, the published records()
 * topics, or the jobs() list of each service port. Refused callers must get a permission exception
 * and leave no job behind. The sync test seeds a person, a chat with one participant, a message
 * and an attachment. It then runs every sync job once on one session and only afterwards inspects
 * records and jobs, so the checks see the combined effect.
 */
package de.braretix.onx.admin;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.web.client.RestTemplate;

import com.ellebex.toro.admin.presentation.client.AdminController;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableSet;

import de.braretix.onx.GwtRpcTest;
import de.braretix.onx.searchnew.shared.model.StaticFilterType;

/**
 * The admin RPC: who may call it; sync and republish (Kafka, people, drive, wiki), reindex,
 * learn-to-rank, caches and settings, licence info.
 */
class AdminJobsTest extends GwtRpcTest {

  @Test
  void onlyAdministratorsMayCallTheAdminJobs() throws Exception {
    // Two callers take the same path: an active non-administrator, and a fresh session that never
    // signed in. Each must get a GWT exception answer (//EX) naming the permission exception, not
    // an empty OK.
    for (MockHttpSession caller : new MockHttpSession[] {signIn(person("ACTIVE", false)), new MockHttpSession()}) {
      assertThat(call(caller, AdminController.class, "reindexWiki")).startsWith("//EX")
          .contains("com.ellebex.toro.common.shared.model.PermissionDeniedException");
    }
    // The refusal has to come before any work is started, so no reindex job may have reached the
    // wiki port.
    assertThat(jobs(wiki.port())).doesNotContain("\"reindex\"");
  }

  @Test
  void reindexAndLearnToRankGoToTheSearchTheChatServiceDriveAndWiki() throws Exception {
    final MockHttpSession admin = signIn(person("ACTIVE", true));
    // One multi-user chat of the test tenant, so the chat service's part of the reindex has a
    // conversation to publish.
    jdbc.update("INSERT INTO conversation (id, type, tenant_id) VALUES (gen_random_uuid(), 'MULTI_USER_CHAT', ?)", TENANT);
    // reindex(null, true): all types, and the app-specific searches
    assertThat(call(admin, AdminController.class, "reindex", ImmutableSet.class.getName(), "Z", "2|5|6|0|1|"))
        .isEqualTo(OK);
    // A null types list in the job body stands for all types, matching the first reindex call.
    assertThat(jobs(search.port())).contains("{\"job\":\"reindex\",\"body\":{\"types\":null}");
    // The chat service's index update shows up as records on its own topic, separate from the
    // search job.
    assertThat(records("just.chat-service.search.chat.updateIndex")).isNotEmpty();
    // reindex({PROFILES}, false): some types, in the set the GWT client sends
    assertThat(call(admin, AdminController.class, "reindex", ImmutableSet.class.getName(), "Z",
        typeName(ImmutableSet.of(StaticFilterType.PROFILES).getClass()), typeName(StaticFilterType.class),
        "2|5|6|7|1|8|0|0|")).isEqualTo(OK);
    // The second call only passes PROFILES, and the search job receives it as a one-element JSON
    // array.
    assertThat(jobs(search.port())).contains("{\"job\":\"reindex\",\"body\":{\"types\":[\"PROFILES\"]}");
    // Wiki and drive reindexing are separate RPC methods, each checked on its own port's job list.
    assertThat(call(admin, AdminController.class, "reindexWikiArticles")).isEqualTo(OK);
    assertThat(call(admin, AdminController.class, "reindexDriveDocuments")).isEqualTo(OK);
    assertThat(jobs(wiki.port())).contains("\"reindexArticles\"");
    assertThat(jobs(drive.port())).contains("\"reindex\"");

    // The three learn-to-rank answers build on each other in this order: features are made first
    // (set 2), training then uses that set, and reset clears the models.
    assertThat(call(admin, AdminController.class, "searchLTRUpdateUpcomingFeatures")).startsWith("//OK")
        .contains("Feature set 2 made for the next training");
    assertThat(call(admin, AdminController.class, "searchLTRTrain")).contains("Model 1 trained on feature set 2");
    assertThat(call(admin, AdminController.class, "searchLTRReset")).contains("Models reset");
  }

  @Test
  void cachesAndSettingsAreReloadedAndTheLicenceIsNone() throws Exception {
    final MockHttpSession admin = signIn(person("ACTIVE", true));
    // The value is written straight to the table, so it can only reach the settings bean through
    // reloadConfigFile, which the next assertion proves.
    jdbc.update("INSERT INTO settings (name, value) VALUES ('site.title', 'Reloaded')");
    assertThat(call(admin, AdminController.class, "reloadConfigFile")).isEqualTo(OK);
    assertThat(settings.getDefaultSiteTitle()).isEqualTo("Reloaded");
    // flushCache and reloadOverrideLess are checked only for a plain OK answer.
    assertThat(call(admin, AdminController.class, "flushCache")).isEqualTo(OK);
    assertThat(call(admin, AdminController.class, "reloadOverrideLess")).isEqualTo(OK);
    // licensed = false, then the type
    assertThat(call(admin, AdminController.class, "getLicenseInfo"))
        .matches("//OK\\[0,1,\\[\"de.braretix.onx.license.shared.model.LicenseInfo/\\d+\"\\],0,7\\]");
  }

  @Test
  void syncJobsHandThePersonsChatsAndDocumentsOn() throws Exception {
    // The administrator is needed twice: to run the jobs, and to appear with MANAGE in the
    // tenant's role assignments.
    final long admin = person("ACTIVE", true);
    final long member = person("ACTIVE", false);
    final UUID chat = UUID.randomUUID();
    // The chat UUID also serves as the message id and the attachment id below; the member is an
    // undeleted participant and the message's author.
    jdbc.update("INSERT INTO conversation (id, type, tenant_id) VALUES (?, 'MULTI_USER_CHAT', ?)", chat, TENANT);
    jdbc.update("INSERT INTO conversation_participant (conversation_id, participant_id, deleted, "
        + "deleted_with_conversation) VALUES (?, ?, FALSE, FALSE)", chat, member);
    jdbc.update("INSERT INTO conversation_message (id, conversation_id, message_type, from_person_id) "
        + "VALUES (?, ?, 'TEXT', ?)", chat, chat, member);
    // The attachment's document id doc-1 is what syncDocuments must hand to drive.
    jdbc.update("INSERT INTO conversation_attachment (id, message_id, document_id) VALUES (?, ?, 'doc-1')", chat, chat);
    final MockHttpSession session = signIn(admin);
    // All jobs run before any check, so the checks below see their combined result; as() names the
    // job whose answer was not OK.
    for (String job : new String[] {"syncPersonData", "syncAllPermissions", "republishAllTenants", "syncJustPeople",
        "syncJustDrive", "syncDocuments", "syncPrivacySettings", "syncPeopleUserGroups", "syncRoles",
        "syncEntityItems", "indexEntityAnchors", "adjustEntityStatus", "migrateWorkstreamImagesIntoDrive",
        "runMigrateNotificationJob", "runDriveHistoryCompactionJob"}) {
      assertThat(call(session, AdminController.class, job)).as(job).isEqualTo(OK);
    }
    // the chat service reads the value's id as the plain person number
    assertThat(new ObjectMapper().readTree(records("just.persons").get("PROFILE," + member)).get("id").asText())
        .isEqualTo(String.valueOf(member));
    // The person record carries the tenant as a TENANT,-prefixed key together with the profile's
    // name and active flag.
    assertThat(records("just.persons").get("PROFILE," + member))
        .contains("\"tenantId\":\"TENANT," + TENANT + "\"", "\"fullName\":\"Test Person\"", "\"active\":true");
    // Permission items are keyed type,id, and there is one each for the person, the chat and the
    // tenant.
    assertThat(records("just.permission.items")).containsKeys("PROFILE," + member, "CHAT," + chat, "TENANT," + TENANT);
    // Role assignments name their principal as PROFILE#id, unlike the comma form of the record
    // keys.
    assertThat(records("just.permission.roleAssignments").get("CHAT," + chat)).contains("PROFILE#" + member);
    assertThat(records("just.permission.roleAssignments").get("TENANT," + TENANT))
        .contains("\"MANAGE\":[", "PROFILE#" + admin);
    // The people service must now know the person, which is read back through its internal REST
    // endpoint.
    assertThat(new RestTemplate().getForObject("http://localhost:" + people.port() + "/internal/people/" + member,
        String.class))
        .contains("\"fullName\":\"Test Person\"");
    assertThat(jobs(people.port())).contains("\"syncPermissions\"", "\"syncPrivacySettings\"", "PROFILE," + member);
    // Drive must receive the document sync with exactly the attached document id, doc-1.
    assertThat(jobs(drive.port())).contains("\"sync\"", "\"syncPermissions\"", "\"historyCompaction\"",
        "{\"job\":\"syncDocuments\",\"body\":{\"documents\":[\"doc-1\"]}");
    assertThat(jobs(wiki.port())).contains("\"syncPermissions\"");
  }
}
