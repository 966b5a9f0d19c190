package de.braretix.onx.admin;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

import com.ellebex.toro.admin.presentation.client.AdminController;
import com.google.common.collect.ImmutableSet;

import de.braretix.onx.GwtRpcTest;

/**
 * The admin RPC: who may call it, and the jobs that answer or trigger other services: reindex,
 * learn-to-rank, caches and settings, licence info.
 */
class AdminJobsTest extends GwtRpcTest {

  private static final String REFUSED = "com.ellebex.toro.common.shared.model.PermissionDeniedException";

  @Test
  void onlyAdministratorsMayCallTheAdminJobs() throws Exception {
    assertThat(call(signIn(person("ACTIVE", false)), AdminController.class, "syncJustDrive"))
        .startsWith("//EX").contains(REFUSED);
    assertThat(call(new MockHttpSession(), AdminController.class, "reindexWiki")).startsWith("//EX").contains(REFUSED);
    assertThat(jobs(drive.port())).doesNotContain("\"sync\"");
    assertThat(jobs(wiki.port())).doesNotContain("\"reindex\"");
  }

  @Test
  void reindexHandsTheTypesToTheSearchAndTheChatsToTheChatService() throws Exception {
    final MockHttpSession admin = signIn(person("ACTIVE", true));
    jdbc.update("INSERT INTO conversation (id, type, tenant_id) VALUES (gen_random_uuid(), 'MULTI_USER_CHAT', ?)", TENANT);
    assertThat(call(admin, AdminController.class, "reindex", List.of(ImmutableSet.class.getName(), "Z"), "2|5|6|0|1|"))
        .isEqualTo("//OK[[],0,7]");
    assertThat(jobs(search.port())).contains("{\"job\":\"reindex\",\"body\":{\"types\":null}");
    assertThat(records("just.chat-service.search.chat.updateIndex")).isNotEmpty();
    assertThat(call(admin, AdminController.class, "reindexWikiArticles")).isEqualTo("//OK[[],0,7]");
    assertThat(call(admin, AdminController.class, "reindexDriveDocuments")).isEqualTo("//OK[[],0,7]");
    assertThat(jobs(wiki.port())).contains("\"reindexArticles\"");
    assertThat(jobs(drive.port())).contains("\"reindex\"");
  }

  @Test
  void learnToRankAnswersWithTheSearchsResult() throws Exception {
    final MockHttpSession admin = signIn(person("ACTIVE", true));
    assertThat(call(admin, AdminController.class, "searchLTRUpdateUpcomingFeatures")).startsWith("//OK")
        .contains("Feature set 2 made for the next training");
    assertThat(call(admin, AdminController.class, "searchLTRTrain")).contains("Model 1 trained on feature set 2");
    assertThat(call(admin, AdminController.class, "searchLTRReset")).contains("Models reset");
  }

  @Test
  void cachesAndSettingsAreReloadedAndTheLicenceIsNone() throws Exception {
    final MockHttpSession admin = signIn(person("ACTIVE", true));
    jdbc.update("INSERT INTO settings (name, value) VALUES ('site.title', 'Reloaded')");
    assertThat(settings.getDefaultSiteTitle()).isNotEqualTo("Reloaded");
    assertThat(call(admin, AdminController.class, "reloadConfigFile")).isEqualTo("//OK[[],0,7]");
    assertThat(settings.getDefaultSiteTitle()).isEqualTo("Reloaded");
    assertThat(call(admin, AdminController.class, "flushCache")).isEqualTo("//OK[[],0,7]");
    assertThat(call(admin, AdminController.class, "reloadOverrideLess")).isEqualTo("//OK[[],0,7]");
    // licensed = false: LicenseInfo's one field, then its type
    assertThat(call(admin, AdminController.class, "getLicenseInfo"))
        .matches("//OK\\[0,1,\\[\"de.braretix.onx.license.shared.model.LicenseInfo/\\d+\"\\],0,7\\]");
  }
}
