/*
 * Drives the account settings page in an HtmlUnit Chrome browser opened on the web app shell. It
 * navigates by setting location.hash and waits for background JavaScript after each step. The int
 * constants index tab bar items and panes by position, so clickTab() and pane() depend on the
 * order the page shows them. eventually() retries an assertion while the client's calls may still
 * run, and openSettings() waits until the mail pane is built. Results are checked in the page, in
 * the database and in the mails the test mail server received.
 */
package de.braretix.onx.client;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jakarta.mail.internet.MimeMessage;

import org.htmlunit.BrowserVersion;
import org.htmlunit.StringWebResponse;
import org.htmlunit.WebClient;
import org.htmlunit.WebRequest;
import org.htmlunit.WebResponse;
import org.htmlunit.html.DomElement;
import org.htmlunit.html.DomNode;
import org.htmlunit.html.HtmlInput;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.util.WebConnectionWrapper;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.crypto.password.PasswordEncoder;

import com.icegreen.greenmail.util.GreenMailUtil;

import de.braretix.onx.WebAppTest;

/**
 * The account settings page ({@code settings/<personId>}): its tabs as the person service offers
 * them, the unsaved-changes question, and each tab's work: mail notifications, mail address and
 * password, logout from mobile devices, deletion of the own account; and the refusals.
 */
class ClientAccountSettingsTest extends WebAppTest {

  /**
   * Positions of the four tabs and panes in page order; DELETE only exists on the person's own
   * settings.
   */
  private static final int MAIL = 0;
  private static final int USER_DATA = 1;
  private static final int MOBILE = 2;
  private static final int DELETE = 3;

  /**
   * Checks the newly stored password hash against the plain new password.
   */
  @Autowired
  private PasswordEncoder _passwordEncoder;

  @Test
  void tabsComeFromTheProfileSettingsAndTheMobileDevicesTabLogsOut() throws Exception {
    final long user = person("ACTIVE", false);
    // Two device registrations, so the mobile tab must first count 2.
    pushRegistration(user);
    pushRegistration(user);
    try (WebClient browser = new WebClient(BrowserVersion.CHROME)) {
      final HtmlPage page = openShell(browser, user);
      openSettings(browser, page, user);
      // The order of the labels must match the index constants above.
      assertThat(tabs(page)).containsExactly("E-Mail-Benachrichtigungen", "Benutzerdaten",
          "Von mobilen Geräten abmelden", "Konto löschen");
      assertThat(page.getTitleText()).isEqualTo("Kontoeinstellungen - onx");
      final DomElement profileLink = page.querySelector(".account-settings .breadcrumb a");
      assertThat(profileLink.asNormalizedText()).isEqualTo("Profil");
      assertThat(profileLink.getAttribute("href")).isEqualTo("#profile/" + user);
      assertThat(page.<DomElement>querySelector(".account-settings .breadcrumb span").asNormalizedText())
          .isEqualTo("Kontoeinstellungen");
      assertThat(selectedTab(page)).isEqualTo("E-Mail-Benachrichtigungen");
      clickTab(browser, page, MOBILE);
      assertThat(pane(page, MOBILE).<DomElement>querySelector(".mobile-devices-count").asNormalizedText())
          .isEqualTo("Auf 2 mobilen Gerät(en) angemeldet.");
      // The logout removes the registrations, so the count drops to 0 on the page and in the table
      // alike.
      click(browser, pane(page, MOBILE).querySelector(".logout-mobile-devices"));
      eventually(browser, () -> assertThat(pane(page, MOBILE).<DomElement>querySelector(".mobile-devices-count")
          .asNormalizedText()).isEqualTo("Auf 0 mobilen Gerät(en) angemeldet."));
      assertThat(jdbc.queryForObject("SELECT count(*) FROM push_target_app WHERE person_id = ?", Long.class, user))
          .isZero();
    }
    // an administrator on another person's settings: no deletion of the own account there
    try (WebClient browser = new WebClient(BrowserVersion.CHROME)) {
      // An administrator viewing someone else's settings; the tab list loses the delete tab.
      final HtmlPage page = openShell(browser, person("ACTIVE", true));
      openSettings(browser, page, user);
      assertThat(tabs(page)).containsExactly("E-Mail-Benachrichtigungen", "Benutzerdaten",
          "Von mobilen Geräten abmelden");
    }
  }

  @Test
  void switchingTabsWithUnsavedChangesAsksToConfirm() throws Exception {
    final long user = person("ACTIVE", false);
    try (WebClient browser = new WebClient(BrowserVersion.CHROME)) {
      final HtmlPage page = openShell(browser, user);
      openSettings(browser, page, user);
      // Toggling a box makes the pane dirty, so the next tab switch asks first.
      click(browser, pane(page, MAIL).querySelector(".mail-notification-concern-me input"));
      clickTab(browser, page, USER_DATA);
      // While the question is open, the old tab stays selected.
      assertThat(selectedTab(page)).isEqualTo("E-Mail-Benachrichtigungen");
      final DomElement popup = page.querySelector(".confirm-popup");
      assertThat(popup.asNormalizedText()).contains("Es gibt ungespeicherte Änderungen. Verwerfen?");
      // back keeps the changes and the tab
      click(browser, popup.querySelector(".confirm-popup-decline"));
      assertThat(selectedTab(page)).isEqualTo("E-Mail-Benachrichtigungen");
      clickTab(browser, page, USER_DATA);
      // Accepting discards the changes and carries out the pending switch.
      click(browser, page.querySelector(".confirm-popup-accept"));
      assertThat(selectedTab(page)).isEqualTo("Benutzerdaten");
      // without changes no question
      clickTab(browser, page, MAIL);
      assertThat(selectedTab(page)).isEqualTo("E-Mail-Benachrichtigungen");
    }
  }

  @Test
  void mailSettingsLoadAndSaveConcernsMeAndChatMailsWithTheOpticonSwitch() throws Exception {
    final long user = person("ACTIVE", false);
    // Notifications on, concerns_me off.
    jdbc.update("INSERT INTO email_notification_setting (person_id, notifications_enabled, concerns_me, create_date, "
        + "modify_date) VALUES (?, TRUE, FALSE, now(), now())", user);
    try (WebClient browser = new WebClient(BrowserVersion.CHROME)) {
      final HtmlPage page = openShell(browser, user);
      openSettings(browser, page, user);
      // without the Opticon chat the chat mails have no box
      assertThat(checkBox(page, "concern-me").isChecked()).isFalse();
      assertThat(pane(page, MAIL).<DomElement>querySelector(".mail-notification-concern-me label").asNormalizedText())
          .isEqualTo("E-Mails zu Benachrichtigungen senden, die mich betreffen");
      assertThat(pane(page, MAIL).<DomElement>querySelector(".mail-notification-chat").getAttribute("style"))
          .contains("display: none");
      // Checking concern-me and saving turns concerns_me true; mailSettings lists concerns_me
      // first.
      click(browser, checkBox(page, "concern-me"));
      click(browser, pane(page, MAIL).querySelector(".account-settings-section-save"));
      eventually(browser, () -> assertThat(mailSettings(user)).isEqualTo("true true"));
    }
    // The setting changes the label and shows the chat box; a new browser loads the page afresh.
    setting("chat.opticon.enabled", "true");
    try (WebClient browser = new WebClient(BrowserVersion.CHROME)) {
      final HtmlPage page = openShell(browser, user);
      openSettings(browser, page, user);
      assertThat(pane(page, MAIL).<DomElement>querySelector(".mail-notification-concern-me label").asNormalizedText())
          .isEqualTo("E-Mails zu meinen übrigen Benachrichtigungen senden");
      assertThat(pane(page, MAIL).<DomElement>querySelector(".mail-notification-chat").getAttribute("style"))
          .doesNotContain("display: none");
      assertThat(checkBox(page, "concern-me").isChecked()).isTrue();
      assertThat(checkBox(page, "chat").isChecked()).isTrue();
      // The chat box maps to notifications_enabled: unchecking it makes that column false while
      // concerns_me stays true.
      click(browser, checkBox(page, "chat"));
      click(browser, pane(page, MAIL).querySelector(".account-settings-section-save"));
      eventually(browser, () -> assertThat(mailSettings(user)).isEqualTo("true false"));
    }
    // a person without settings gets the mails that concern them and no chat mails
    final long other = person("ACTIVE", false);
    try (WebClient browser = new WebClient(BrowserVersion.CHROME)) {
      final HtmlPage page = openShell(browser, other);
      openSettings(browser, page, other);
      assertThat(checkBox(page, "concern-me").isChecked()).isTrue();
      assertThat(checkBox(page, "chat").isChecked()).isFalse();
    }
  }

  @Test
  void userDataTabChangesTheMailAddressByItsLinkAndThePassword() throws Exception {
    final long user = person("ACTIVE", false);
    // A random address, so the confirmation mail can be picked out from the other mails.
    final String newMail = UUID.randomUUID() + "@example.org";
    try (WebClient browser = new WebClient(BrowserVersion.CHROME)) {
      final HtmlPage page = openShell(browser, user);
      openSettings(browser, page, user);
      clickTab(browser, page, USER_DATA);
      final List<DomNode> sections = pane(page, USER_DATA).querySelectorAll(".account-settings-section");
      assertThat(sections).hasSize(2);
      // Sections open by clicking their title before their inputs are filled in.
      click(browser, sections.get(0).querySelector(".account-settings-section-title"));
      sections.get(0).<HtmlInput>querySelector(".new-email").type(newMail);
      click(browser, sections.get(0).querySelector(".account-settings-section-save"));
      eventually(browser, () -> assertThat(sections.get(0).<DomElement>querySelector(
          ".account-settings-section-message").asNormalizedText()).startsWith("Wir haben einen Bestätigungslink"));
      // Finds the confirmation among all received mails by its recipient.
      final MimeMessage confirmation = Arrays.stream(mail.receivedMessages())
          .filter(message -> GreenMailUtil.getAddressList(safeRecipients(message)).contains(newMail))
          .findFirst().orElseThrow();
      // Takes the token after /toro/newMail/ from the mail body; the MockMvc call below leaves the
      // /toro prefix out.
      final Matcher link = Pattern.compile("/toro/newMail/([-\\w]+)").matcher(GreenMailUtil.getBody(confirmation));
      assertThat(link.find()).isTrue();
      // The address is checked only after the link is followed.
      mvc.perform(get("/newMail/" + link.group(1)));
      assertThat(email(user)).isEqualTo(newMail);

      // the password: the current one must be right
      click(browser, sections.get(1).querySelector(".account-settings-section-title"));
      sections.get(1).<HtmlInput>querySelector(".current-password").type("wrong");
      sections.get(1).<HtmlInput>querySelector(".new-password").type("new-secret");
      click(browser, sections.get(1).querySelector(".account-settings-section-save"));
      final DomElement message = sections.get(1).querySelector(".account-settings-section-message");
      eventually(browser, () -> assertThat(message.asNormalizedText()).isEqualTo("wrong password"));
      assertThat(message.getAttribute("class")).contains("error");
      // setValue replaces the field's content; type() would add to the earlier wrong entry.
      sections.get(1).<HtmlInput>querySelector(".current-password").setValue(PASSWORD);
      click(browser, sections.get(1).querySelector(".account-settings-section-save"));
      eventually(browser,
          () -> assertThat(message.asNormalizedText()).isEqualTo("Das Passwort wurde geändert."));
      // The hash in the table must match the new password.
      assertThat(_passwordEncoder.matches("new-secret",
          jdbc.queryForObject("SELECT password_hash FROM person WHERE id = ?", String.class, user))).isTrue();
    }
  }

  @Test
  void deleteTabDeletesTheOwnAccountWithThePasswordOnly() throws Exception {
    final long user = person("ACTIVE", false);
    // Alerts and requested paths are collected to see both the failure and the logout.
    final List<String> alerts = new ArrayList<>();
    final List<String> requested = new ArrayList<>();
    try (WebClient browser = new WebClient(BrowserVersion.CHROME)) {
      browser.setAlertHandler((alertPage, message) -> alerts.add(message));
      final HtmlPage page = openShell(browser, user);
      // The wrapper's constructor installs it as the browser's web connection, so creating it is
      // enough. It starts after openShell, so only requests made from then on are recorded.
      new WebConnectionWrapper(browser) {
        @Override
        public WebResponse getResponse(final WebRequest request) throws IOException {
          requested.add(request.getUrl().getPath());
          // where the logout sends the browser: the installation's base URL (server.url), not this test's
          return request.getUrl().getPort() == port ? super.getResponse(request)
              : new StringWebResponse("", request.getUrl());
        }
      };
      openSettings(browser, page, user);
      clickTab(browser, page, DELETE);
      final HtmlInput password = pane(page, DELETE).querySelector(".delete-account-password");
      password.type("wrong");
      click(browser, pane(page, DELETE).querySelector(".delete-account"));
      // A wrong password gives exactly one alert and leaves the account active.
      eventually(browser, () -> assertThat(alerts)
          .containsExactly("Das Konto konnte nicht gelöscht werden. Stimmt das Passwort?"));
      assertThat(status(user)).isEqualTo("ACTIVE");
      // setValue replaces the wrong password instead of adding to it.
      password.setValue(PASSWORD);
      click(browser, pane(page, DELETE).querySelector(".delete-account"));
      // Success ends in a request for the logout page.
      eventually(browser, () -> assertThat(requested).contains("/toro/logout"));
    }
    // Checked after the browser is closed: the account is marked DELETED.
    assertThat(status(user)).isEqualTo("DELETED");
  }

  @Test
  void otherPersonsSettingsAreRefused() throws Exception {
    final long user = person("ACTIVE", false);
    final long other = person("ACTIVE", false);
    try (WebClient browser = new WebClient(BrowserVersion.CHROME)) {
      final HtmlPage page = openShell(browser, user);
      // go() rather than openSettings(), because a refused page never builds a pane and
      // openSettings() would spend its whole wait.
      go(browser, page, "settings/" + other);
      assertThat(page.<DomElement>querySelector(".account-settings")).isNotNull();
      assertThat(tabs(page)).isEmpty();
      // Calls the page's jucoTest hook for the other person, then for the user. The joined
      // received log must hold the refusal naming the missing permission, and a profileSettings 0
      // entry.
      page.executeJavaScript("jucoTest.profileSettings(" + other + "); jucoTest.profileSettings(" + user + ")");
      browser.waitForBackgroundJavaScript(2000);
      eventually(browser, () -> assertThat(
          page.executeJavaScript("jucoTest.received.join('|')").getJavaScriptResult().toString())
          .contains("profileSettings failed not allowed: PROFILE_MODIFY_ACCOUNT_SETTINGS on PROFILE," + other)
          .contains("profileSettings 0"));
    }
  }

  /**
   * One FCM registration with a random token for the person.
   */
  private void pushRegistration(final long personId) {
    jdbc.update("INSERT INTO push_target_app (token, protocol, person_id, app_name) VALUES (?, 'FCM', ?, 'connect')",
        UUID.randomUUID().toString(), personId);
  }

  /**
   * Gives concerns_me then notifications_enabled, joined by a space, e.g. "true false".
   */
  private String mailSettings(final long personId) {
    return jdbc.queryForObject("SELECT concerns_me || ' ' || notifications_enabled FROM email_notification_setting "
        + "WHERE person_id = ?", String.class, personId);
  }

  private String status(final long personId) {
    return jdbc.queryForObject("SELECT status FROM person WHERE id = ?", String.class, personId);
  }

  /**
   * Turns the checked exception into an unchecked one so the call fits inside the stream filter.
   */
  private static jakarta.mail.Address[] safeRecipients(final MimeMessage message) {
    try {
      return message.getAllRecipients();
    } catch (jakarta.mail.MessagingException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * The name becomes a class suffix: "chat" selects .mail-notification-chat input in the mail
   * pane.
   */
  private static HtmlInput checkBox(final HtmlPage page, final String name) {
    return pane(page, MAIL).querySelector(".mail-notification-" + name + " input");
  }

  /**
   * The pane at the given position among all settings panes.
   */
  private static DomNode pane(final HtmlPage page, final int index) {
    return page.querySelectorAll(".account-settings-pane").get(index);
  }

  private static List<String> tabs(final HtmlPage page) {
    final List<String> tabs = new ArrayList<>();
    page.querySelectorAll(".gwt-TabBarItem").forEach(tab -> tabs.add(tab.asNormalizedText()));
    return tabs;
  }

  private static String selectedTab(final HtmlPage page) {
    return page.<DomElement>querySelector(".gwt-TabBarItem-selected").asNormalizedText();
  }

  /**
   * Clicks the tab bar item at the given position, in page order.
   */
  private static void clickTab(final WebClient browser, final HtmlPage page, final int index) throws IOException {
    click(browser, (DomElement) page.querySelectorAll(".gwt-TabBarItem").get(index));
  }

  /**
   * Waits up to 2 s for scripts started by the click.
   */
  private static void click(final WebClient browser, final DomElement element) throws IOException {
    element.click();
    browser.waitForBackgroundJavaScript(2000);
  }

  /** The assertion, retried while the client's calls may still run (up to 10 s). */
  private static void eventually(final WebClient browser, final Runnable assertion) {
    // The first try plus up to 100 retries 100 ms apart; the last failure rethrows its assertion
    // error.
    for (int i = 0; ; i++) {
      try {
        assertion.run();
        return;
      } catch (AssertionError e) {
        if (i == 100) {
          throw e;
        }
        browser.waitForBackgroundJavaScript(100);
      }
    }
  }

  /** Opens the person's account settings and waits for their tabs (none when refused). */
  private static void openSettings(final WebClient browser, final HtmlPage page, final long personId) {
    go(browser, page, "settings/" + personId);
    // Waits for a pane that holds the mail settings, for up to 100 rounds, and returns silently if
    // it never appears, leaving the failure to the assertions.
    for (int i = 0; i < 100 && (page.querySelector(".account-settings-pane") == null
        || page.querySelector(".account-settings-pane .mail-notification-settings") == null); i++) {
      browser.waitForBackgroundJavaScript(100);
    }
  }

  private static void go(final WebClient browser, final HtmlPage page, final String token) {
    // Only the hash changes, so the shell stays loaded and routes by the token.
    page.executeJavaScript("location.hash = '" + token + "'");
    browser.waitForBackgroundJavaScript(2000);
  }
}
