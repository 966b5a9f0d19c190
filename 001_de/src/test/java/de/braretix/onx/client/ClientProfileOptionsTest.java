package de.braretix.onx.client;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.stream.Collectors;

import org.htmlunit.BrowserVersion;
import org.htmlunit.WebClient;
import org.htmlunit.html.DomElement;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.html.HtmlTextArea;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

import com.google.gwt.user.server.Base64Utils;

import de.braretix.onx.GwtRpcTest;
import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.person.presentation.shared.FriendsController;
import de.braretix.onx.person.presentation.shared.PersonController;

/**
 * The profile page ({@code profile/<id>}): the people app's profile part and the profile options
 * (contacts, the administrator's block, activation, deletion and account settings link, start chat),
 * and the refusals of the persons' and contacts' services.
 */
class ClientProfileOptionsTest extends GwtRpcTest {

  @Test
  void inviteAsContactAndTakeTheInvitationBack() throws Exception {
    // English, so the option texts match the English strings checked below.
    final long user = english(person("ACTIVE", false));
    final long other = english(person("ACTIVE", false));
    try (WebClient browser = new WebClient(BrowserVersion.CHROME)) {
      final HtmlPage page = openShell(browser, user);
      go(browser, page, "profile/" + other);
      assertThat(page.<DomElement>querySelector(".profile-details .just-people-profile").getTextContent())
          .isEqualTo("PROFILE," + other);
      assertThat(page.getTitleText()).isEqualTo("Test Person - onx");
      // no right, no option: the administrator's options are not offered
      assertThat(buttons(page)).containsExactly("Chat", "Add as contact");
      assertThat(dropdown(page)).containsExactly("Add as contact", "Chat");

      click(browser, button(page, "Add as contact"));
      ((HtmlTextArea) page.querySelector(".invite-as-friend-message")).setText("Hello");
      click(browser, page.querySelector(".invite-as-friend-send"));
      // Only a pending row from user to other with this message counts. An accepted row or one in
      // the other direction does not.
      assertThat(jdbc.queryForList("SELECT message FROM contact WHERE inviter_id = ? AND invitee_id = ? AND NOT accepted",
          String.class, user, other)).containsExactly("Hello");
      assertThat(buttons(page)).containsExactly("Chat", "Take back contact request");

      click(browser, button(page, "Take back contact request"));
      click(browser, page.querySelector(".confirm-popup-accept"));
      assertThat(contacts(user, other)).isZero();
      assertThat(buttons(page)).containsExactly("Chat", "Add as contact");
    }
  }

  @Test
  void acceptOrDeclineAnInvitationAndRemoveAContact() throws Exception {
    final long user = english(person("ACTIVE", false));
    final long other = english(person("ACTIVE", false));
    final long third = english(person("ACTIVE", false));
    // Two invitations to user, from other and from third. The insert leaves accepted to the column
    // default, which the page shows as a pending invitation.
    jdbc.update("INSERT INTO contact (inviter_id, invitee_id) VALUES (?, ?), (?, ?)", other, user, third, user);
    try (WebClient browser = new WebClient(BrowserVersion.CHROME)) {
      final HtmlPage page = openShell(browser, user);
      go(browser, page, "profile/" + other);
      assertThat(buttons(page)).containsExactly("Chat", "Accept invitation", "Decline invitation");
      click(browser, button(page, "Accept invitation"));
      assertThat(jdbc.queryForObject("SELECT accepted FROM contact WHERE inviter_id = ? AND invitee_id = ?",
          Boolean.class, other, user)).isTrue();
      assertThat(buttons(page)).containsExactly("Chat", "Contact");

      // A click on the "Contact" option removes the contact once the confirmation is accepted.
      click(browser, button(page, "Contact"));
      click(browser, page.querySelector(".confirm-popup-accept"));
      assertThat(contacts(user, other)).isZero();
      assertThat(buttons(page)).containsExactly("Chat", "Add as contact");

      go(browser, page, "profile/" + third);
      // Declining needs no confirmation popup, unlike removing or taking back.
      click(browser, button(page, "Decline invitation"));
      assertThat(contacts(user, third)).isZero();
      assertThat(buttons(page)).containsExactly("Chat", "Add as contact");
    }
  }

  @Test
  void administratorBlocksDeactivatesEditsAndDeletes() throws Exception {
    final long admin = english(person("ACTIVE", true));
    final long other = english(person("ACTIVE", false));
    try (WebClient browser = new WebClient(BrowserVersion.CHROME)) {
      final HtmlPage page = openShell(browser, admin);
      go(browser, page, "profile/" + other);
      // the first options by count are buttons too, the others in the ellipsis dropdown only
      assertThat(buttons(page)).containsExactly("Chat", "Add as contact");
      assertThat(dropdown(page)).containsExactly("Add as contact", "Delete profile", "Block profile",
          "Edit account settings", "Chat", "Deactivate profile");
      assertThat(link(page, "Edit account settings").getAttribute("href")).endsWith("#settings/" + other);

      click(browser, link(page, "Block profile"));
      click(browser, page.querySelector(".confirm-popup-accept"));
      assertThat(status(other)).isEqualTo("BLOCKED");
      click(browser, link(page, "Unblock profile"));
      click(browser, page.querySelector(".confirm-popup-accept"));
      assertThat(status(other)).isEqualTo("ACTIVE");

      click(browser, link(page, "Deactivate profile"));
      assertThat(page.<DomElement>querySelector(".confirm-popup").getTextContent())
          .contains("Do you really want to deactivate the profile of Test Person?");
      click(browser, page.querySelector(".confirm-popup-accept"));
      assertThat(status(other)).isEqualTo("INACTIVE");
      // The popup closes once the deactivation is accepted.
      assertThat(page.<DomElement>querySelector(".confirm-popup")).isNull();
      click(browser, link(page, "Activate profile"));
      click(browser, page.querySelector(".confirm-popup-accept"));
      assertThat(status(other)).isEqualTo("ACTIVE");

      click(browser, link(page, "Delete profile"));
      click(browser, page.querySelector(".confirm-popup-accept"));
      assertThat(status(other)).isEqualTo("DELETED");
      // Deleting sends the administrator home, and the deleted profile's token then shows
      // four-oh-four.
      assertThat(page.getUrl().getRef()).isEqualTo("home");
      go(browser, page, "profile/" + other);
      assertThat(page.<DomElement>querySelector(".juco-content").getFirstElementChild().getAttribute("class"))
          .isEqualTo("four-oh-four");
    }
  }

  @Test
  void startChatShowsThePresenceAndStartsTheChat() throws Exception {
    final long user = english(person("ACTIVE", false));
    final long other = english(person("ACTIVE", false));
    try (WebClient browser = new WebClient(BrowserVersion.CHROME)) {
      final HtmlPage page = openShell(browser, user);
      go(browser, page, "profile/" + other);
      final HtmlElement chat = button(page, "Chat");
      assertThat(chat.getAttribute("class")).contains("chat-presence", "chat-presence-offline");
      click(browser, chat);
      // The payload names the other person as "PROFILE,<id>", the form the profile part shows.
      assertThat(page.executeJavaScript("JSON.stringify(GlobalEventBus.fired.filter(function(e) {"
          + " return e.name == 'START_CHAT_WITH_PERSON_EVENT'; }).map(function(e) { return e.payload; }))")
          .getJavaScriptResult()).hasToString("[{\"profileId\":\"PROFILE," + other + "\"}]");
    }
    // with the Opticon chat: its hash route, and no presence
    setting("chat.opticon.enabled", "true");
    try (WebClient browser = new WebClient(BrowserVersion.CHROME)) {
      final HtmlPage page = openShell(browser, user);
      go(browser, page, "profile/" + other);
      final HtmlElement chat = button(page, "Chat");
      assertThat(chat.getAttribute("class")).doesNotContain("chat-presence");
      click(browser, chat);
      assertThat(page.executeJavaScript("location.hash").getJavaScriptResult())
          .hasToString("#/chat/oneOnOne/PROFILE," + other);
    }
  }

  @Test
  void theServicesRefuseWhoHasNoRight() throws Exception {
    // No language is set, since only service calls are made here, not page texts.
    final long user = person("ACTIVE", false);
    final long other = person("ACTIVE", false);
    final MockHttpSession session = signIn(user);
    // Boolean second argument ("Z"): setActivated with false, setBlocked with true. The answer
    // "//EX" is GWT-RPC's exception reply, and the unchanged status shows nothing was applied.
    assertThat(personCall(session, "setActivated", other, "Z", "0|")).startsWith("//EX");
    assertThat(personCall(session, "setBlocked", other, "Z", "1|")).startsWith("//EX");
    assertThat(status(other)).isEqualTo("ACTIVE");
    // no invitation to answer, no contact to remove; an anonymous caller may not invite
    assertThat(friendsCall(session, "acceptInvitation", other)).startsWith("//EX");
    assertThat(friendsCall(session, "removeFriend", other)).startsWith("//EX");
    // An empty session stands for an anonymous caller.
    assertThat(friendsCall(new MockHttpSession(), "declineInvitation", other)).startsWith("//EX");
    assertThat(personCall(new MockHttpSession(), "getPersonDetailsModelById", other, null, "")).startsWith("//EX");
    assertThat(contacts(user, other)).isZero();
    // the administrator may
    assertThat(personCall(signIn(person("ACTIVE", true)), "setBlocked", other, "Z", "1|")).isEqualTo(OK);
    assertThat(status(other)).isEqualTo("BLOCKED");
  }

  /**
   * With secondType null, the method takes the person id only. Otherwise secondType is added as a
   * second parameter type, and secondValue is appended as it stands after the id, so it carries
   * its own trailing "|".
   */
  private String personCall(final MockHttpSession session, final String method, final long personId,
      final String secondType, final String secondValue) throws Exception {
    if (secondType == null) {
      return call(session, PersonController.class, method, PersonId.class.getName(), typeName(PersonId.class),
          "1|5|6|" + Base64Utils.toBase64(personId) + "|");
    }
    return call(session, PersonController.class, method, PersonId.class.getName(), secondType,
        typeName(PersonId.class), "2|5|6|7|" + Base64Utils.toBase64(personId) + "|" + secondValue);
  }

  private String friendsCall(final MockHttpSession session, final String method, final long personId)
      throws Exception {
    return call(session, FriendsController.class, method, PersonId.class.getName(), typeName(PersonId.class),
        "1|5|6|" + Base64Utils.toBase64(personId) + "|");
  }

  /**
   * Returns the id so a person can be created and switched to English in one expression.
   */
  private long english(final long personId) {
    jdbc.update("UPDATE person SET language_id = 'en' WHERE id = ?", personId);
    return personId;
  }

  private String status(final long personId) {
    return jdbc.queryForObject("SELECT status FROM person WHERE id = ?", String.class, personId);
  }

  /**
   * Counts rows in both directions, accepted or not, so zero means no contact and no pending
   * invitation either way.
   */
  private int contacts(final long personId, final long otherId) {
    return jdbc.queryForObject("SELECT count(*) FROM contact WHERE (inviter_id = ? AND invitee_id = ?) "
        + "OR (inviter_id = ? AND invitee_id = ?)", Integer.class, personId, otherId, otherId, personId);
  }

  /** Goes to the token's page, once it shows. */
  private static void go(final WebClient browser, final HtmlPage page, final String token) {
    page.executeJavaScript("location.hash = '" + token + "'");
    // Polls up to 100 times for 100 ms, about 10 s, until the options or the four-oh-four appear.
    // It then waits up to 2000 ms more for the rest of the page.
    for (int i = 0; i < 100 && page.querySelector(".juco-content .profile-details .profile-options-button-group, "
        + ".juco-content .four-oh-four") == null; i++) {
      browser.waitForBackgroundJavaScript(100);
    }
    browser.waitForBackgroundJavaScript(2000);
  }

  private static void click(final WebClient browser, final DomElement element) throws Exception {
    element.click();
    browser.waitForBackgroundJavaScript(2000);
  }

  /** The texts of the option buttons. */
  private static List<String> buttons(final HtmlPage page) {
    // Texts in document order, which the containsExactly checks depend on.
    return page.querySelectorAll(".profile-options-button-group > a").stream()
        .map(node -> node.getTextContent().trim()).collect(Collectors.toList());
  }

  /** The texts of the ellipsis dropdown's links. */
  private static List<String> dropdown(final HtmlPage page) {
    return page.querySelectorAll(".profile-options-more-button li a").stream()
        .map(node -> node.getTextContent().trim()).collect(Collectors.toList());
  }

  private static HtmlElement button(final HtmlPage page, final String text) {
    // Fails with the texts on offer, so a missing option shows what was there instead.
    return page.querySelectorAll(".profile-options-button-group > a").stream()
        .filter(node -> node.getTextContent().trim().equals(text)).map(HtmlElement.class::cast).findFirst()
        .orElseThrow(() -> new AssertionError("no button " + text + " in " + buttons(page)));
  }

  private static HtmlElement link(final HtmlPage page, final String text) {
    return page.querySelectorAll(".profile-options-more-button li a").stream()
        .filter(node -> node.getTextContent().trim().equals(text)).map(HtmlElement.class::cast).findFirst()
        .orElseThrow(() -> new AssertionError("no link " + text + " in " + dropdown(page)));
  }
}
