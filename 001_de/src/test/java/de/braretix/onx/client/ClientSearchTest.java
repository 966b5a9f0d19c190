/*
 * Fills Solr's core "common" over HTTP with JSON documents built by string concatenation, then
 * drives the app shell in an HtmlUnit Chrome browser by setting location.hash and polling the
 * rendered DOM. The index is shared, so each test makes its own random word and searches only for
 * it, which keeps other tests' documents out of the counts. index commits on each post, so the
 * documents can be found before the browser asks for them. The learn-to-rank test switches a
 * setting off and turns it back on in a finally block, so later tests see it enabled again.
 */
package de.braretix.onx.client;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.htmlunit.BrowserVersion;
import org.htmlunit.WebClient;
import org.htmlunit.WebRequest;
import org.htmlunit.WebResponse;
import org.htmlunit.html.DomElement;
import org.htmlunit.html.DomNode;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.javascript.host.event.KeyboardEvent;
import org.htmlunit.util.WebConnectionWrapper;
import org.junit.jupiter.api.Test;
import org.springframework.web.client.RestTemplate;

import de.braretix.onx.WebAppTest;
import de.braretix.stubs.services.SolrServer;

/**
 * The search results ({@code search/<text>}) from Solr's core "common", which the tests fill as the
 * other apps would: badges per kind, paging, the caller's documents only, voting with its
 * learn-to-rank feedback, suggestions' tokens and the calendar view.
 */
class ClientSearchTest extends WebAppTest {

  /**
   * One client, reused by index for every post to Solr.
   */
  private static final HttpClient HTTP = HttpClient.newHttpClient();

  @Test
  void searchShowsTheCallersResultsPageByPageAndDropsStaleAnswers() throws Exception {
    // Two persons: documents readable only by other must never show up in me's results.
    final long me = person("ACTIVE", false);
    final long other = person("ACTIVE", false);
    final String word = word();
    final UUID apollo = UUID.randomUUID();
    final List<String> docs = new ArrayList<>();
    docs.add(chat(apollo, word + " Apollo", me));
    // a chat of another person: not readable by me
    docs.add(chat(UUID.randomUUID(), word + " Secret", other));
    // Apollo plus 24 bulk chats gives 25 hits readable by me, and Secret is not counted, so the
    // expected page is 20 of 25.
    for (int i = 0; i < 24; i++) {
      docs.add(chat(UUID.randomUUID(), word + " Bulk " + i, me));
    }
    // A second random word, so the delayed search matches only the Late chat and that chat never
    // matches word.
    final String stale = word();
    docs.add(chat(UUID.randomUUID(), stale + " Late", me));
    index(docs);
    try (WebClient browser = new WebClient(BrowserVersion.CHROME)) {
      // The wrapper is never assigned because constructing it installs it as the browser's web
      // connection.
      new WebConnectionWrapper(browser) {
        @Override
        public WebResponse getResponse(final WebRequest request) throws IOException {
          // the answer to the stale search comes after the next search's
          if (request.getUrl().getPath().equals("/toro/rpc/search") && request.getRequestBody().contains(stale)) {
            try {
              Thread.sleep(1500);
            } catch (InterruptedException e) {
              // Restores the interrupt flag, then still forwards the request.
              Thread.currentThread().interrupt();
            }
          }
          return super.getResponse(request);
        }
      };
      final HtmlPage page = openShell(browser, me);
      go(browser, page, "search/" + word);
      // The first page holds 20 badges, so the wait ends once the first page has rendered
      // completely.
      waitFor(browser, () -> titles(page).size() == 20);
      assertThat(page.getTitleText()).isEqualTo("Suchergebnisse - onx");
      assertThat(text(page, ".search-result-count")).isEqualTo("25 Ergebnisse");
      assertThat(titles(page)).hasSize(20).noneMatch(title -> title.contains("Secret"));
      // scrolling to the end shows the next page
      page.executeJavaScript("window.scrollTo(0, 100000); window.dispatchEvent(new Event('scroll'))");
      browser.waitForBackgroundJavaScript(2000);
      assertThat(titles(page)).hasSize(25).contains(word + " Apollo").noneMatch(title -> title.contains("Secret"));
      // a chat found for its title links to the chat page
      final DomElement badge = badge(page, word + " Apollo");
      assertThat(badge.<DomElement>querySelector(".search-result-icon a").getAttribute("href"))
          .isEqualTo("#/chat/conversation/id=" + apollo);
      assertThat(badge.querySelector(".search-result-last-change").getTextContent()).isNotEmpty();
      ((DomElement) badge.querySelector(".search-result-title a")).click();
      browser.waitForBackgroundJavaScript(2000);
      assertThat(page.<DomElement>querySelector(".juco-content .juco-ng-chat-app").getAttribute("data-route"))
          .isEqualTo("conversation/id=" + apollo);
      // no result
      go(browser, page, "search/" + word + "x");
      assertThat(text(page, ".search-result-message")).isEqualTo("Keine Ergebnisse für " + word + "x");
      assertThat(titles(page)).isEmpty();
      // the stale search's answer comes last and is dropped
      page.executeJavaScript("location.hash = 'search/" + stale + "'");
      browser.waitForBackgroundJavaScript(300);
      go(browser, page, "search/" + word);
      browser.waitForBackgroundJavaScript(3000);
      assertThat(titles(page)).hasSize(20).noneMatch(title -> title.contains("Late"));
      assertThat(text(page, ".search-result-count")).isEqualTo("25 Ergebnisse");
    }
  }

  @Test
  void eachKindHasItsBadgeAndLinks() throws Exception {
    final long me = person("ACTIVE", false);
    final String word = word();
    final UUID conversation = UUID.randomUUID();
    // One document per kind. The word is in each name except the chat "Team", which holds it only
    // in its content, so all 10 documents match.
    index(List.of(
        doc("ARTICLE,a1", "ARTICLE", word + " Article", me, "\"parent_id\": \"WIKI,wk1\", \"parent_name\": \"Handbook\","
            + " \"content\": \"the " + word + " text\""),
        doc("CHAPTER,c1", "CHAPTER", word + " Chapter", me, "\"parent_id\": \"WIKI,wk1\", \"parent_name\": \"Handbook\""),
        doc("CHAT," + conversation, "CHAT", "Team", me, "\"content\": \"a " + word + " message\""),
        doc("DRIVE_DOCUMENT,doc-9", "DRIVE_DOCUMENT", word + " Document", me, "\"parent_id\": \"ENTITY,7\","
            + " \"parent_name\": \"Team space\", \"mime_type\": \"application/pdf\", \"document_type\": \"FILE\""),
        doc("ENTITY,7", "ENTITY", word + " Entity", me, "\"entity_type\": \"PROJECT\""),
        doc("NEWS_CHANNEL,ENTITY,8", "NEWS_CHANNEL", word + " Channel", me, ""),
        doc("NEWS_POST,WORKSTREAM_MESSAGE,42", "NEWS_POST", word + " News", me, "\"parent_id\": \"NEWS_CHANNEL,ENTITY,8\","
            + " \"parent_name\": \"Channel\""),
        doc("WORKSTREAM_MESSAGE,41", "WORKSTREAM_MESSAGE", word + " Post", me, "\"parent_id\": \"ENTITY,7\","
            + " \"parent_name\": \"Team space\""),
        doc("PERSON," + me, "PERSON", word + " Person", me, ""),
        doc("WIKI,wk1", "WIKI", word + " Wiki", me, "")));
    try (WebClient browser = new WebClient(BrowserVersion.CHROME)) {
      final HtmlPage page = openShell(browser, me);
      go(browser, page, "search/" + word);
      waitFor(browser, () -> titles(page).size() == 10);
      assertThat(text(page, ".search-result-count")).isEqualTo("10 Ergebnisse");
      assertThat(link(page, word + " Article")).isEqualTo("#/wiki/articles/a1");
      assertThat(badge(page, word + " Article").<DomElement>querySelector(".search-result-parent a").getAttribute("href"))
          .isEqualTo("#/wiki/wikis/wk1");
      assertThat(badge(page, word + " Article").querySelector(".search-result-found-in").getTextContent())
          .isEqualTo("Gefunden in");
      assertThat(link(page, word + " Chapter")).isEqualTo("#/wiki/chapters/c1");
      // a chat found by its messages: the chat's message search
      assertThat(link(page, "Team")).isEqualTo("#chat/searchMessages/id=" + conversation + "%20query=" + word
          + "%20chatQuery=" + word);
      assertThat(link(page, word + " Document")).contains("doc-9");
      assertThat(badge(page, word + " Document").<DomElement>querySelector(".search-result-parent a")
          .getAttribute("href")).isEqualTo("#entity/7");
      assertThat(link(page, word + " Entity")).isEqualTo("#entity/7");
      // The cast to Object selects AssertJ's object assertion for the node.
      assertThat((Object) badge(page, word + " Entity").querySelector(".search-result-options .entity-badge-actions")).isNotNull();
      assertThat(link(page, word + " Channel")).isEqualTo("#/snowball/channel/ENTITY,8");
      assertThat(link(page, word + " News")).isEqualTo("#/snowball/posts/WORKSTREAM_MESSAGE,42");
      assertThat(badge(page, word + " News").<DomElement>querySelector(".search-result-parent a").getAttribute("href"))
          .isEqualTo("#/snowball/channel/ENTITY,8");
      assertThat(link(page, word + " Post")).isEqualTo("#workstreamItem/41");
      assertThat(link(page, word + " Person")).isEqualTo("#profile/" + me);
      assertThat(link(page, word + " Wiki")).isEqualTo("#/wiki/wikis/wk1");
      // Every badge, whatever its kind, must render an icon as the first child of its icon cell.
      for (String title : titles(page)) {
        assertThat((Object) badge(page, title).querySelector(".search-result-icon").getFirstChild()).as(title).isNotNull();
      }
    }
  }

  @Test
  void votesReachTheSearchServiceWhenLearnToRankIsOn() throws Exception {
    final long me = person("ACTIVE", false);
    final String word = word();
    final UUID first = UUID.randomUUID();
    final UUID second = UUID.randomUUID();
    index(List.of(chat(first, word + " First", me), chat(second, word + " Second", me)));
    try (WebClient browser = new WebClient(BrowserVersion.CHROME)) {
      final HtmlPage page = openShell(browser, me);
      go(browser, page, "search/" + word);
      waitFor(browser, () -> titles(page).size() == 2);
      // Voting mode adds the voting-mode class to the container, and the vote buttons are clicked
      // after that.
      page.<DomElement>querySelector(".search-result-voting-switcher").click();
      assertThat(page.<DomElement>querySelector(".search-result-container").getAttribute("class")).contains("voting-mode");
      badge(page, word + " First").<DomElement>querySelector(".vote-up").click();
      badge(page, word + " Second").<DomElement>querySelector(".vote-down").click();
      ((DomElement) badge(page, word + " First").querySelector(".search-result-title a")).click();
      // Waits for the open-result job and then checks both votes as well. The strings match
      // fragments of the JSON that jobs returns.
      waitFor(browser, () -> jobs(search.port()).contains("CHAT," + first + "\",\"action\":\"USER_OPEN_RESULT"));
      assertThat(jobs(search.port())).contains("CHAT," + first + "\",\"action\":\"USER_UP_VOTE")
          .contains("CHAT," + second + "\",\"action\":\"USER_DOWN_VOTE")
          .contains("CHAT," + first + "\",\"action\":\"USER_OPEN_RESULT");
      // Holmes tracked the search and the votes
      assertThat(page.executeJavaScript("Holmes.tracked.map(function (p) { return p.action; }).join(' ')")
          .getJavaScriptResult().toString()).contains("USER_PERFORM_SEARCH").contains("USER_UP_VOTE");
    }
    // With learn-to-rank disabled, the switcher is hidden and opening a result sends no feedback.
    setting("search.learnToRank", "DISABLED");
    try (WebClient browser = new WebClient(BrowserVersion.CHROME)) {
      final HtmlPage page = openShell(browser, me);
      go(browser, page, "search/" + word);
      waitFor(browser, () -> titles(page).size() == 2);
      assertThat(page.<DomElement>querySelector(".search-result-voting-switcher").getAttribute("style"))
          .contains("display: none");
      ((DomElement) badge(page, word + " Second").querySelector(".search-result-title a")).click();
      // There is nothing to wait for, so a fixed pause lets any feedback call land before its
      // absence is asserted.
      browser.waitForBackgroundJavaScript(1000);
      assertThat(jobs(search.port())).doesNotContain("CHAT," + second + "\",\"action\":\"USER_OPEN_RESULT");
    } finally {
      // Re-enables the setting even if an assertion failed, so tests that run afterwards do not
      // inherit the disabled state.
      setting("search.learnToRank", "ENABLED");
    }
  }

  @Test
  void eachSuggestionBecomesItsToken() throws Exception {
    try (WebClient browser = new WebClient(BrowserVersion.CHROME)) {
      final HtmlPage page = openShell(browser, person("ACTIVE", false));
      // The hook fills jucoTest.received with one token per suggestion kind, in order. In Java,
      // "a\\ b" is the token text a\ b, where the space of the query is escaped.
      page.executeJavaScript("jucoTest.suggestionTokens()");
      final String chat = "c0000000-0000-4000-8000-000000000001";
      assertThat(page.executeJavaScript("jucoTest.received.join('|')").getJavaScriptResult().toString().split("\\|"))
          .containsExactly("entity/7", "profile/5", "workstreamItem/41", "/snowball/posts/WORKSTREAM_MESSAGE,42",
              "/snowball/channel/ENTITY,8", "chat/searchMessages/id=" + chat + " query=a\\ b chatQuery=a\\ b",
              "/chat/conversation/id=" + chat, "preview/doc-1/7", "wiki/wikis/w1", "wiki/chapters/c1", "wiki/articles/a1");
      // the chat's token shows the chat page
      go(browser, page, "/chat/conversation/id=" + chat);
      assertThat(page.<DomElement>querySelector(".juco-content .juco-ng-chat-app").getAttribute("data-route"))
          .isEqualTo("conversation/id=" + chat);
    }
  }

  @Test
  void calendarShowsTheMonthsAppointmentsOfTypesWithADuration() throws Exception {
    final long me = person("ACTIVE", false);
    final String word = word();
    // The 15th of the current month at 10:00 UTC, always inside the month the calendar opens on.
    // Truncating to hours zeroes the minutes and seconds.
    final Instant middle = Instant.now().atZone(java.time.ZoneOffset.UTC).withDayOfMonth(15).withHour(10)
        .truncatedTo(ChronoUnit.HOURS).toInstant();
    // Only Meeting should appear: Next year starts 400 days later, outside the month, and Project
    // is not of type EVENT.
    index(List.of(
        doc("ENTITY,901", "ENTITY", word + " Meeting", me, "\"entity_type\": \"EVENT\", \"start_date\": \""
            + middle + "\", \"end_date\": \"" + middle.plus(2, ChronoUnit.HOURS) + "\""),
        doc("ENTITY,902", "ENTITY", word + " Next year", me, "\"entity_type\": \"EVENT\", \"start_date\": \""
            + middle.plus(400, ChronoUnit.DAYS) + "\", \"end_date\": \"" + middle.plus(401, ChronoUnit.DAYS) + "\""),
        doc("ENTITY,903", "ENTITY", word + " Project", me, "\"entity_type\": \"PROJECT\", \"start_date\": \""
            + middle + "\", \"end_date\": \"" + middle.plus(2, ChronoUnit.HOURS) + "\"")));
    try (WebClient browser = new WebClient(BrowserVersion.CHROME)) {
      final HtmlPage page = openShell(browser, me);
      // the menu's calendar icon
      ((DomElement) page.querySelector(".juco-menu .icon-calendar").getParentNode()).click();
      waitFor(browser, () -> page.querySelector(".calendar-view-dialog .calendar-appointment") != null);
      assertThat(appointments(page)).contains(word + " Meeting").doesNotContain(word + " Next year", word + " Project");
      // Closes the dialog with whichever button type the dialog renders.
      page.<DomElement>querySelector(".calendar-view-dialog .gwt-Button, .calendar-view-dialog button").click();
      // the header's month-view link of a search of the type
      go(browser, page, "search/" + word + "/EVENT");
      waitFor(browser, () -> titles(page).size() == 2);
      page.<DomElement>querySelector(".search-result-month-view").click();
      waitFor(browser, () -> page.querySelector(".calendar-view-dialog .calendar-appointment") != null);
      assertThat(appointments(page)).containsExactly(word + " Meeting");
      // the appointment's info and the day's list, closed in cascade by Escape
      page.<DomElement>querySelector(".calendar-view-dialog .calendar-appointment").click();
      assertThat(page.<DomElement>querySelector(".calendar-view-info-popup-panel .calendar-appointment-info a")
          .getAttribute("href")).isEqualTo("#entity/901");
      // Clicking day 15 opens the day's list next to the appointment info, giving two popups. A
      // single Escape must then close both.
      page.querySelectorAll(".calendar-view-dialog .calendar-day-number").stream()
          .filter(number -> number.getTextContent().equals("15")).map(DomElement.class::cast).findFirst().orElseThrow()
          .click();
      assertThat(page.querySelectorAll(".calendar-view-info-popup-panel")).hasSize(2);
      page.getBody().type(KeyboardEvent.DOM_VK_ESCAPE);
      assertThat(page.querySelectorAll(".calendar-view-info-popup-panel")).isEmpty();
    }
  }

  /** The jobs that the search stand-in received (the learn-to-rank feedback among them). */
  private static String jobs(final int port) {
    return new RestTemplate().getForObject("http://localhost:" + port + "/internal/admin/jobs", String.class);
  }

  /**
   * Only appointments directly under a day cell count, in DOM order.
   */
  private static List<String> appointments(final HtmlPage page) {
    return page.querySelectorAll(".calendar-view-dialog .calendar-day > .calendar-appointment").stream()
        .map(DomNode::getTextContent).collect(Collectors.toList());
  }

  /**
   * Fails with NoSuchElementException when no badge has that exact title.
   */
  private static String link(final HtmlPage page, final String title) {
    return badge(page, title).<DomElement>querySelector(".search-result-title a").getAttribute("href");
  }

  /** A document of another app, readable by the person (visible_for_persons). */
  private static String doc(final String id, final String type, final String name, final long readerId,
      final String fields) {
    return "{\"id\": \"" + id + "\", \"type\": \"" + type + "\", \"name\": \"" + name + "\", \"name_sort\": \""
        + name + "\", \"tenant_id\": \"" + TENANT + "\", \"modify_date\": \"" + Instant.now().truncatedTo(ChronoUnit.SECONDS)
        + "\", \"visible_for_persons\": [\"" + readerId + "\"]" + (fields.isEmpty() ? "" : ", " + fields) + "}";
  }

  /** A random word that only this test's documents hold. */
  private static String word() {
    return "w" + UUID.randomUUID().toString().substring(0, 8);
  }

  /** A chat as the chat service puts it into the index, readable by the person. */
  private static String chat(final UUID id, final String name, final long readerId) {
    return "{\"id\": \"CHAT," + id + "\", \"type\": \"CHAT\", \"just_app_id\": \"CHAT\", \"chat_type\": \"GROUP\","
        + " \"name\": \"" + name + "\", \"name_sort\": \"" + name + "\", \"tenant_id\": \"" + TENANT + "\","
        + " \"modify_date\": \"" + Instant.now().truncatedTo(ChronoUnit.SECONDS) + "\","
        + " \"visible_for_roles\": [\"PROFILE#" + readerId + "\"]}";
  }

  /** Puts the documents into Solr's core "common", as the other apps do. */
  private static void index(final List<String> docs) throws Exception {
    final HttpResponse<String> response = HTTP.send(HttpRequest.newBuilder(
        URI.create("http://localhost:" + solrPort + "/solr/common/update?commit=true"))
        .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(
            (SolrServer.USERNAME + ":" + SolrServer.PASSWORD).getBytes(StandardCharsets.UTF_8)))
        .header("Content-Type", "application/json")
        .POST(HttpRequest.BodyPublishers.ofString("[" + String.join(",", docs) + "]")).build(),
        HttpResponse.BodyHandlers.ofString());
    // On failure, Solr's response body becomes the assertion message.
    assertThat(response.statusCode()).as(response.body()).isEqualTo(200);
  }

  private static List<String> titles(final HtmlPage page) {
    // Titles of all rendered badges, in page order.
    return page.querySelectorAll(".search-result-badge .search-result-title").stream().map(DomNode::getTextContent)
        .collect(Collectors.toList());
  }

  private static DomElement badge(final HtmlPage page, final String title) {
    // Matches the title text exactly and returns the first badge, or throws
    // NoSuchElementException.
    return page.querySelectorAll(".search-result-badge").stream()
        .filter(badge -> badge.querySelector(".search-result-title").getTextContent().equals(title))
        .map(DomElement.class::cast).findFirst().orElseThrow();
  }

  private static String text(final HtmlPage page, final String selector) {
    // First match of the selector. Throws NullPointerException when nothing matches.
    return page.<DomElement>querySelector(selector).getTextContent();
  }

  /** Waits (at most 10 s) until the condition holds, as the client's calls take their time. */
  private static void waitFor(final WebClient browser, final BooleanSupplier condition) {
    for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
      browser.waitForBackgroundJavaScript(100);
    }
  }

  private static void go(final WebClient browser, final HtmlPage page, final String token) {
    // The token goes unescaped into a JavaScript string literal, so it must not contain an
    // apostrophe. The fixed 2000 ms wait gives the route time to render.
    page.executeJavaScript("location.hash = '" + token + "'");
    browser.waitForBackgroundJavaScript(2000);
  }
}
