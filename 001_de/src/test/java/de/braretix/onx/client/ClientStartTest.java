/*
 * Opens the app shell in an HtmlUnit Chrome browser for each test and drives the client through
 * page-side hooks: jucoTest triggers client actions, GlobalEventBus fires events and records them
 * in fired, and App records its calls. The client's answers collect in jucoTest.received, which
 * received reads back joined by "|".
 */
package de.braretix.onx.client;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.UUID;

import org.htmlunit.BrowserVersion;
import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlPage;
import org.junit.jupiter.api.Test;

import de.braretix.onx.WebAppTest;

/**
 * The GWT client in the app shell: its start, the bridge to the page's event bus and the drive
 * client factory, in a browser.
 */
class ClientStartTest extends WebAppTest {

  @Test
  void clientStartsInTheAppShell() throws Exception {
    try (WebClient browser = new WebClient(BrowserVersion.CHROME)) {
      final HtmlPage page = openShell(browser, person("ACTIVE", false));
      // The shell hides the loading element once the client has started.
      assertThat(page.getElementById("loading").getAttribute("style")).contains("display: none");
      assertThat((Object) page.querySelector(".juco-frame .juco-content")).isNotNull();
      assertThat((Object) page.querySelector(".juco-frame .juco-menu")).isNotNull();
    }
  }

  @Test
  void eventBusBridgesBothWays() throws Exception {
    try (WebClient browser = new WebClient(BrowserVersion.CHROME)) {
      final HtmlPage page = openShell(browser, person("ACTIVE", false));
      // from the bus to the client
      page.executeJavaScript("GlobalEventBus.fireEvent('ITEM_UPDATED_EVENT', 'ENTITY,42');"
          + "GlobalEventBus.fireEvent('ITEM_UPDATED_EVENT', 'no item');"
          + "GlobalEventBus.fireEvent('CHAT_BAR_STATUS_CHANGED_EVENT', 'opened');"
          + "GlobalEventBus.fireEvent('CHAT_BAR_STATUS_CHANGED_EVENT', 'closed');");
      // The 'no item' payload yields no entry, so only one entityChanged appears among the three
      // answers.
      assertThat(received(page)).isEqualTo("entityChanged ENTITY,42|chatBarOpened|chatBarClosed");

      // from the client to the bus
      final UUID chat = UUID.randomUUID();
      // conversationChanged runs twice with different sources, yet the expected list holds only
      // one STORE_MOST_RECENT_HASH_FOR_APP event.
      page.executeJavaScript("jucoTest.startChatWith(5); jucoTest.conversationChanged('" + chat + "', 'juco.ng.chatApp');"
          + "jucoTest.conversationChanged('" + chat + "', 'menu'); jucoTest.toggleSearch(true); jucoTest.wikiEditLink();");
      // slice(4) skips the four events fired in the step above. JSON.stringify leaves out function
      // values, so the edit link's callback does not appear in the expected text.
      assertThat(page.executeJavaScript("JSON.stringify(GlobalEventBus.fired.slice(4).map(function(e) {"
          + " return [e.name, e.payload && JSON.stringify(e.payload)]; }))").getJavaScriptResult().toString())
          .isEqualTo("[[\"START_CHAT_WITH_PERSON_EVENT\",\"{\\\"profileId\\\":\\\"PROFILE,5\\\"}\"],"
              + "[\"STORE_MOST_RECENT_HASH_FOR_APP\",\"{\\\"appId\\\":\\\"conversations\\\","
              + "\\\"locationHash\\\":\\\"#chat/conversation/id=" + chat + "\\\"}\"],"
              + "[\"TOGGLE_JUST_CONTEXT_SEARCH_EVENT\",\"{\\\"open\\\":true}\"],"
              + "[\"RENDER_WIKI_EDIT_LINK\",\"{\\\"component\\\":\\\"wiki\\\",\\\"name\\\":\\\"Edit\\\",\\\"position\\\":2}\"],"
              + "[\"LOCK_WIKI_EDIT_LINK\",\"{\\\"component\\\":\\\"wiki\\\",\\\"locked\\\":true}\"],"
              + "[\"ACTIVATE_WIKI_EDIT_LINK\",null],[\"DEACTIVATE_WIKI_EDIT_LINK\",null],"
              + "[\"REMOVE_WIKI_EDIT_LINK\",\"{\\\"component\\\":\\\"wiki\\\"}\"],"
              + "[\"ADJUST_ENTITY_SCROLL_POSITION\",\"{\\\"extraOffset\\\":40}\"]]");
      // the wiki edit link's callback reaches the client
      page.executeJavaScript("GlobalEventBus.fired[7].payload.callback()");
      assertThat(received(page)).endsWith("|wikiEditLinkClicked");
    }
  }

  @Test
  void driveClientFactoryBuildsLinksAndCallsTheDriveScripts() throws Exception {
    try (WebClient browser = new WebClient(BrowserVersion.CHROME)) {
      final HtmlPage page = openShell(browser, person("ACTIVE", false));
      page.executeJavaScript("jucoTest.drive()");
      // The drive calls answer asynchronously, so the test waits before reading the six answers in
      // order.
      browser.waitForBackgroundJavaScript(1000);
      assertThat(received(page).split("\\|")).containsExactly(
          "/drive/file/doc-1 /drive/folder/doc-1 /drive/share/s-1",
          "entity/7/DOCUMENTS/folder/doc-1 preview/doc-1",
          "/icons/image-png.svg <i class=\"app-drive-color fa fa-lg fa-folder\"></i>",
          "shareName Share s-1", "granted 1", "translated Ordner");
      // App.calls lists the methods the drive scripts received, in call order.
      assertThat(page.executeJavaScript("JSON.stringify(App.calls.map(function(c) { return c.method; }))")
          .getJavaScriptResult().toString())
          .isEqualTo("[\"getIconUrlForMimeType\",\"getShareName\",\"grantShareAccess\",\"getLocalizedText\","
              + "\"refreshFolder\"]");
    }
  }

  /**
   * Package-private and static, so other tests in this package can read the client's answers too.
   */
  static String received(final HtmlPage page) {
    return page.executeJavaScript("jucoTest.received.join('|')").getJavaScriptResult().toString();
  }
}
