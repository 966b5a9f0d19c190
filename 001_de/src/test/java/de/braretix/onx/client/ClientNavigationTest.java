package de.braretix.onx.client;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.htmlunit.BrowserVersion;
import org.htmlunit.WebClient;
import org.htmlunit.WebRequest;
import org.htmlunit.WebResponse;
import org.htmlunit.html.DomElement;
import org.htmlunit.html.HtmlInlineFrame;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.util.WebConnectionWrapper;
import org.junit.jupiter.api.Test;

import de.braretix.onx.WebAppTest;
import de.braretix.onx.appswitcher.shared.model.CoreApp;

/**
 * The client's navigation by history token (each kind of token shows its handler's page in the
 * content panel, with the page title) and its left menu.
 */
class ClientNavigationTest extends WebAppTest {

  @Test
  void eachTokenShowsItsHandlersPage() throws Exception {
    try (WebClient browser = new WebClient(BrowserVersion.CHROME)) {
      final HtmlPage page = openShell(browser, person("ACTIVE", false));
      // the start token's page is not in this web app
      assertThat(page.getUrl().getRef()).isEqualTo("home");
      assertThat(content(page).getAttribute("class")).isEqualTo("four-oh-four");
      assertThat(page.getTitleText()).isEqualTo("onx");
      // Besides tokens of other apps, this includes malformed ones ("unknown/1",
      // "workstreamItem/no-number"), which must fall back to four-oh-four as well.
      for (String token : new String[] {"drafts", "allEntities", "entity/7/DOCUMENTS",
          "entityVersionCompare/1/2", "survey/3", "configSurvey/3", "start", "friends",
          "configEntity/7", "videos", "video/1", "image/1", "album/1", "document/1", "albums", "defaultDesign",
          "wikiVersions/1", "unknown/1", "workstreamItem/no-number"}) {
        go(browser, page, token);
        assertThat(content(page).getAttribute("class")).as(token).isEqualTo("four-oh-four");
      }
      go(browser, page, "info/terms");
      // The terms page is shown in an iframe, so its text is read from the enclosed page.
      assertThat(((HtmlPage) ((HtmlInlineFrame) content(page)).getEnclosedPage()).asNormalizedText())
          .contains("Nutzungsbedingungen");
      // the old drive preview link goes to the drive
      go(browser, page, "preview/doc-1");
      // The preview token leaves the shell, so the check reads the window's new page rather than
      // page.
      assertThat(((HtmlPage) browser.getCurrentWindow().getEnclosedPage()).getUrl().getPath())
          .isEqualTo("/drive/file/doc-1");
    }
  }

  @Test
  void chatTokensMountTheChatAppWhenTheUserMayChat() throws Exception {
    final UUID chat = UUID.randomUUID();
    try (WebClient browser = new WebClient(BrowserVersion.CHROME)) {
      final HtmlPage page = openShell(browser, person("ACTIVE", false));
      go(browser, page, "chat/conversation/id=" + chat);
      assertThat(page.<DomElement>querySelector(".juco-content .juco-ng-chat-app").getAttribute("data-route"))
          .isEqualTo("conversation/id=" + chat);
      go(browser, page, "chat");
      assertThat(page.<DomElement>querySelector(".juco-content .juco-ng-chat-app").getAttribute("data-route"))
          .isEqualTo("conversation/id=");
      // Chat is switched off through the hooks, and the token carries an extra segment.
      page.executeJavaScript("jucoTest.userMayChat(false)");
      go(browser, page, "chat/conversation/id=" + chat + "/x");
      assertThat(content(page).getAttribute("class")).isEqualTo("four-oh-four");
    }
    // Takes effect for the next browser only. The first shell is already closed.
    setting("chat.opticon.enabled", "true");
    try (WebClient browser = new WebClient(BrowserVersion.CHROME)) {
      final HtmlPage page = openShell(browser, person("ACTIVE", false));
      go(browser, page, "chat/conversation/id=" + chat);
      assertThat(content(page).getAttribute("class")).isEqualTo("four-oh-four");
    }
  }

  @Test
  void workstreamItemTokenMountsThePostDetailsAppAndNewsItemsRedirect() throws Exception {
    // ITEM_APPS is static and shared, so the finally clears it for the tests that follow.
    ITEM_APPS.put("WORKSTREAM_MESSAGE,42", CoreApp.NEWS);
    try (WebClient browser = new WebClient(BrowserVersion.CHROME)) {
      final HtmlPage page = openShell(browser, person("ACTIVE", false));
      go(browser, page, "workstreamItem/41");
      final DomElement app =
          page.querySelector(".juco-content .workstream-stream-message-component .just-news-post-details");
      assertThat(app.getAttribute("data-props")).isEqualTo("{\"postId\":\"WORKSTREAM_MESSAGE,41\",\"locale\":\"de\","
          + "\"linkToFeed\":\"home\",\"baseName\":\"workstreamItem/41.\"}");
      // For linkToPost, the test expects this item's own token whatever id it is given.
      assertThat(page.executeJavaScript("just.news.rendered[0].props.linkToChannel('ENTITY,7') + ' '"
          + " + just.news.rendered[0].props.linkToPost('x')").getJavaScriptResult()).hasToString("entity/7 workstreamItem/41");
      assertThat(page.getTitleText()).isEqualTo("Beitrag - onx");
      // a news post's item goes to the news post
      go(browser, page, "workstreamItem/42");
      // Item 42 is registered as a news item above, so its token is replaced by the news post's
      // route.
      assertThat(page.executeJavaScript("location.hash").getJavaScriptResult())
          .hasToString("#/snowball/posts/WORKSTREAM_MESSAGE,42");
    } finally {
      ITEM_APPS.clear();
    }
  }

  @Test
  void leftMenuSwitchesTogglesAndRefreshesItsTeasers() throws Exception {
    final List<String> menuAnswers = new ArrayList<>();
    try (WebClient browser = new WebClient(BrowserVersion.CHROME)) {
      // The wrapper installs itself as the browser's connection on construction, so it needs no
      // variable. It sees every response while passing each one on unchanged.
      new WebConnectionWrapper(browser) {
        @Override
        public WebResponse getResponse(final WebRequest request) throws IOException {
          final WebResponse response = super.getResponse(request);
          if (request.getUrl().getPath().equals("/toro/rpc/menu")) {
            menuAnswers.add(response.getContentAsString());
          }
          return response;
        }
      };
      final HtmlPage page = openShell(browser, person("ACTIVE", false));
      // Waits for the create-entity button's menu call, which the singleElement check below
      // counts.
      browser.waitForBackgroundJavaScript(2000);
      // the create-entity button asks the menu service, which offers no entity type: no button
      assertThat(menuAnswers).singleElement().asString().startsWith("//OK");
      assertThat(page.<DomElement>querySelector(".juco-menu .leftmenu-page")).isNotNull();
      assertThat(page.getBody().getAttribute("class")).contains("left-menu-open");
      page.<DomElement>querySelector(".leftmenu-toggle").click();
      assertThat(page.getBody().getAttribute("class")).contains("left-menu-collapsed").doesNotContain("left-menu-open");
      page.<DomElement>querySelector(".leftmenu-drawer-control").click();
      assertThat(page.getBody().getAttribute("class")).contains("left-menu-drawer");
      // entity events refresh the teasers once, bundled
      final int refreshes =
          Integer.parseInt(page.<DomElement>querySelector(".leftmenu-page").getAttribute("data-teaser-refreshes"));
      // Two updates in one script, followed by a single wait: the count must grow by exactly 1,
      // not 2.
      page.executeJavaScript("GlobalEventBus.fireEvent('ITEM_UPDATED_EVENT', 'ENTITY,7');"
          + "GlobalEventBus.fireEvent('ITEM_UPDATED_EVENT', 'ENTITY,8')");
      browser.waitForBackgroundJavaScript(2000);
      assertThat(page.<DomElement>querySelector(".leftmenu-page").getAttribute("data-teaser-refreshes"))
          .isEqualTo(String.valueOf(refreshes + 1));
      // a search token shows the search menu, and the page menu comes back after it
      go(browser, page, "search/text");
      assertThat(page.<DomElement>querySelector(".juco-menu .just-search-left-menu")).isNotNull();
      go(browser, page, "home");
      assertThat(page.<DomElement>querySelector(".juco-menu .leftmenu-page")).isNotNull();
      assertThat(page.<DomElement>querySelector(".juco-menu .just-search-left-menu")).isNull();
    }
  }

  /**
   * Always waits up to a fixed 2000 ms and checks no condition, so slower pages need their own
   * wait.
   */
  private static void go(final WebClient browser, final HtmlPage page, final String token) {
    page.executeJavaScript("location.hash = '" + token + "'");
    browser.waitForBackgroundJavaScript(2000);
  }

  private static DomElement content(final HtmlPage page) {
    // The content panel's first child is the handler's page, or the four-oh-four element.
    return page.<DomElement>querySelector(".juco-content").getFirstElementChild();
  }
}
