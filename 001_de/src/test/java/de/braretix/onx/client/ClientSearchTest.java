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
import org.htmlunit.util.WebConnectionWrapper;
import org.junit.jupiter.api.Test;

import de.braretix.onx.WebAppTest;
import de.braretix.stubs.services.SolrServer;

/**
 * The search results ({@code search/<text>}) from Solr's core "common", which the tests fill as the
 * other apps would: badges per kind, paging, the caller's documents only, voting with its
 * learn-to-rank feedback, suggestions' tokens and the calendar view.
 */
class ClientSearchTest extends WebAppTest {

  private static final HttpClient HTTP = HttpClient.newHttpClient();

  @Test
  void searchShowsTheCallersResultsPageByPageAndDropsStaleAnswers() throws Exception {
    final long me = person("ACTIVE", false);
    final long other = person("ACTIVE", false);
    final String word = word();
    final UUID apollo = UUID.randomUUID();
    final List<String> docs = new ArrayList<>();
    docs.add(chat(apollo, word + " Apollo", me));
    // a chat of another person: not readable by me
    docs.add(chat(UUID.randomUUID(), word + " Secret", other));
    for (int i = 0; i < 24; i++) {
      docs.add(chat(UUID.randomUUID(), word + " Bulk " + i, me));
    }
    final String stale = word();
    docs.add(chat(UUID.randomUUID(), stale + " Late", me));
    index(docs);
    try (WebClient browser = new WebClient(BrowserVersion.CHROME)) {
      new WebConnectionWrapper(browser) {
        @Override
        public WebResponse getResponse(final WebRequest request) throws IOException {
          // the answer to the stale search comes after the next search's
          if (request.getUrl().getPath().equals("/toro/rpc/search") && request.getRequestBody().contains(stale)) {
            try {
              Thread.sleep(1500);
            } catch (InterruptedException e) {
              Thread.currentThread().interrupt();
            }
          }
          return super.getResponse(request);
        }
      };
      final HtmlPage page = openShell(browser, me);
      go(browser, page, "search/" + word);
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
    assertThat(response.statusCode()).as(response.body()).isEqualTo(200);
  }

  private static List<String> titles(final HtmlPage page) {
    return page.querySelectorAll(".search-result-badge .search-result-title").stream().map(DomNode::getTextContent)
        .collect(Collectors.toList());
  }

  private static DomElement badge(final HtmlPage page, final String title) {
    return page.querySelectorAll(".search-result-badge").stream()
        .filter(badge -> badge.querySelector(".search-result-title").getTextContent().equals(title))
        .map(DomElement.class::cast).findFirst().orElseThrow();
  }

  private static String text(final HtmlPage page, final String selector) {
    return page.<DomElement>querySelector(selector).getTextContent();
  }

  /** Waits (at most 10 s) until the condition holds, as the client's calls take their time. */
  private static void waitFor(final WebClient browser, final BooleanSupplier condition) {
    for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
      browser.waitForBackgroundJavaScript(100);
    }
  }

  private static void go(final WebClient browser, final HtmlPage page, final String token) {
    page.executeJavaScript("location.hash = '" + token + "'");
    browser.waitForBackgroundJavaScript(2000);
  }
}
