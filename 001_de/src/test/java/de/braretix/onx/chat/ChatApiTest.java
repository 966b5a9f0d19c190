/*
 * Exercises the mobile chat REST API through MockMvc, sending a bearer token made per person by
 * token(). call() adds the token, an English Accept-Language header and an optional JSON body,
 * checks the status and parses the answer. assertRefused() expects the request itself to throw a
 * NestedServletException whose cause is the given exception, so refusals here surface as
 * exceptions rather than error statuses. chat() and message() write the JSON bodies by string
 * concatenation, and ids() and types() pull fields out of answers in their order. Each test makes
 * its own persons and chats.
 */
package de.braretix.onx.chat;

import static org.hamcrest.Matchers.containsString;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.ResultMatcher;
import org.springframework.web.util.NestedServletException;

import com.ellebex.toro.common.shared.model.PermissionDeniedException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.braretix.chat.api.model.exception.IllegalApiArgumentException;
import de.braretix.chat.api.model.exception.IllegalTenantException;
import de.braretix.chat.api.model.exception.InvalidMessageException;
import de.braretix.onx.WebAppTest;

/**
 * The mobile chat API (/chat/api/v2) on the web app's chats, called with the user token of the
 * sign-in.
 */
class ChatApiTest extends WebAppTest {

  /**
   * Base path shared by every request below.
   */
  private static final String API = "/chat/api/v2";
  /**
   * Shared mapper, used only to parse answers and to make the null node for empty ones.
   */
  private static final ObjectMapper JSON = new ObjectMapper();

  @Test
  void chatsAreStartedListedUpdatedAndDeleted() throws Exception {
    final long me = person("ACTIVE", false);
    final long other = person("ACTIVE", false);
    final long third = person("ACTIVE", false);
    final String token = token(me);
    // A one-on-one chat sent without an id, so the server picks the id; the caller is not listed
    // among the participants.
    final JsonNode oneOnOne = call(token, post(API + "/chats"), chat(null, "ONE_ON_ONE", null, other), status().isOk());
    // the existing one-on-one chat answers again
    assertEquals(oneOnOne.get("id"), call(token, post(API + "/chats"), chat(null, "ONE_ON_ONE", null, other),
        status().isOk()).get("id"));
    // The group chat gets an id chosen by the client, and the answer must keep it.
    final String groupId = UUID.randomUUID().toString();
    final UUID userGroup = UUID.randomUUID();
    jdbc.update("INSERT INTO user_group (id, tenant_id, name) VALUES (?, ?, 'Team group')", userGroup, TENANT);
    // The replace splices a userGroups array in after the participants. chat() cannot build that
    // array, and the splice relies on chat() ending its JSON with ]}.
    final JsonNode group = call(token, post(API + "/chats"), chat(groupId, "MULTI_USER_CHAT", "Team", other)
        .replace("]}", "],\"userGroups\":[\"USER_GROUP," + userGroup + "\"]}"), status().isOk());
    assertEquals(groupId, group.get("id").asText());
    // The teaser is German even though call() sends Accept-Language en.
    assertEquals("Du hast den Chat „Team“ erstellt", group.get("teaserText").asText());
    // Creating the same id again answers OK but changes nothing: the message list below shows no
    // rename to Again.
    call(token, post(API + "/chats"), chat(groupId, "MULTI_USER_CHAT", "Again", other), status().isOk());

    final JsonNode list = call(token, get(API + "/chats"), null, status().isOk());
    // Newest first: the group chat was created after the one-on-one chat.
    assertEquals(List.of(groupId, oneOnOne.get("id").asText()), ids(list.get("items")));
    // Two persons across both chats, the caller and other, each listed once.
    assertEquals(2, list.get("participants").size());
    assertEquals("Team group", list.at("/userGroups/0/name").asText());

    // The PUT carries the full participant list: third is added, and leaving out the user group
    // removes it, as the system messages below show.
    final JsonNode updated = call(token, put(API + "/chats"), chat(groupId, "MULTI_USER_CHAT", "Renamed", me, other, third),
        status().isOk());
    assertEquals("Renamed", updated.get("title").asText());
    assertEquals(3, updated.get("participants").size());
    // all of the chat's participants count against the maximum, not only the added ones
    setting("chat.maxParticipants", "3");
    // The person() call inside the builder creates a fourth person just for this request, giving
    // four participants against a maximum of three.
    assertRefused(IllegalArgumentException.class, token, put(API + "/chats").contentType(MediaType.APPLICATION_JSON)
        .content(chat(groupId, "MULTI_USER_CHAT", "Renamed", me, other, third, person("ACTIVE", false))));
    // Read as other, newest first: the rename, the group's removal, the addition of third, and the
    // creation.
    final JsonNode messages = call(token(other), get(API + "/chats/" + groupId + "/messages"), null, status().isOk());
    assertEquals(List.of("Test Person hat den Titel von „Team“ in „Renamed“ geändert",
        "Team group wurde von Test Person entfernt", "Test Person wurde von Test Person hinzugefügt",
        "Test Person hat den Chat „Team“ erstellt"), messages.findValuesAsText("text"));

    // After deletion even the creator gets a permission refusal, not an empty chat.
    call(token, delete(API + "/chats/" + groupId), null, status().isNoContent());
    assertRefused(PermissionDeniedException.class, token, get(API + "/chats/" + groupId));
  }

  @Test
  void chatSettingsAndReadState() throws Exception {
    final long me = person("ACTIVE", false);
    final String token = token(me);
    final String chatId = call(token, post(API + "/chats"), chat(null, "MULTI_USER_CHAT", "Muted",
        person("ACTIVE", false)), status().isOk()).get("id").asText();
    // A new chat starts unmuted.
    assertFalse(call(token, get(API + "/chats/" + chatId + "/settings"), null, status().isOk()).get("muted").asBoolean());
    assertTrue(call(token, put(API + "/chats/" + chatId + "/settings"), "{\"chatId\":\"" + chatId + "\",\"muted\":true}",
        status().isOk()).get("muted").asBoolean());
    assertTrue(call(token, get(API + "/chats/" + chatId + "/settings"), null, status().isOk()).get("muted").asBoolean());
    // The chatId in the body must match the one in the path; a different one is refused.
    assertRefused(IllegalApiArgumentException.class, token, put(API + "/chats/" + chatId + "/settings")
        .contentType(MediaType.APPLICATION_JSON).content("{\"chatId\":\"" + UUID.randomUUID() + "\",\"muted\":true}"));
    // The read date goes as a bare JSON string; a date far in the future is kept as given, not
    // moved to now.
    final JsonNode read = call(token, put(API + "/chats/" + chatId + "/read"), "\"2099-01-01T00:00:00.000Z\"",
        status().isOk());
    assertTrue(read.get("readDate").asText().startsWith("2099-01-01"), read.toString());
  }

  @Test
  void messagesAreWrittenPagedTranslatedAndDeleted() throws Exception {
    final long me = person("ACTIVE", false);
    final long other = person("ACTIVE", false);
    // With other's language set to en, the creation message they read below is English. The German
    // teaser earlier shows the Accept-Language header alone does not decide the language.
    jdbc.update("UPDATE person SET language_id = 'en' WHERE id = ?", other);
    final String token = token(me);
    final String chatId = call(token, post(API + "/chats"), chat(null, "MULTI_USER_CHAT", "Talk", other),
        status().isOk()).get("id").asText();
    final String first = UUID.randomUUID().toString();
    // The client chooses the message id, and a new message answers 201.
    call(token, post(API + "/chats/" + chatId + "/messages"), message(first, chatId, me, "first"), status().isCreated());
    // the same client id again answers with the existing message
    assertEquals("first", call(token, post(API + "/chats/" + chatId + "/messages"), message(first, chatId, me, "again"),
        status().isOk()).get("text").asText());
    final String second = call(token, post(API + "/chats/" + chatId + "/messages"),
        message(UUID.randomUUID().toString(), chatId, me, "second"), status().isCreated()).get("id").asText();

    // limit=2 gives the two newest messages, newest first, which cuts off the creation message.
    final JsonNode page = call(token, get(API + "/chats/" + chatId + "/messages?limit=2"), null, status().isOk());
    assertEquals(List.of(second, first), ids(page.get("items")));
    // offsetId pages to the messages older than first, and only the creation message is left.
    final JsonNode older = call(token(other), get(API + "/chats/" + chatId + "/messages?offsetId=" + first), null,
        status().isOk());
    assertEquals("CHAT_CREATED", older.at("/items/0/type").asText());
    assertEquals("Test Person created the chat \"Talk\"", older.at("/items/0/text").asText());
    assertEquals("second", call(token, get(API + "/messages/" + second), null, status().isOk()).get("text").asText());

    // A patch to TEXT without a text is refused as an invalid message.
    assertRefused(InvalidMessageException.class, token, patch(API + "/messages/" + second)
        .contentType(MediaType.APPLICATION_JSON).content("{\"id\":\"" + second + "\",\"type\":\"TEXT\"}"));
    // The same deletion attempted by other, who is not the author, is a permission refusal.
    assertRefused(PermissionDeniedException.class, token(other), patch(API + "/messages/" + second)
        .contentType(MediaType.APPLICATION_JSON).content("{\"id\":\"" + second + "\",\"type\":\"DELETED_MESSAGE\"}"));
    final JsonNode deleted = call(token, patch(API + "/messages/" + second),
        "{\"id\":\"" + second + "\",\"type\":\"DELETED_MESSAGE\"}", status().isOk());
    assertEquals("DELETED_MESSAGE", deleted.get("type").asText());
    // Once deleted, the message's text is replaced by a German notice.
    assertEquals("Diese Nachricht wurde gelöscht", deleted.get("text").asText());
  }

  @Test
  void attachmentsAreStoredInDriveAndServedFromIt() throws Exception {
    final long me = person("ACTIVE", false);
    final String token = token(me);
    final String chatId = call(token, post(API + "/chats"), chat(null, "MULTI_USER_CHAT", "Files", person("ACTIVE", false)),
        status().isOk()).get("id").asText();
    final ByteArrayOutputStream png = new ByteArrayOutputStream();
    // A real 40×20 PNG, so the server can read its width and make a thumbnail, as the next checks
    // require.
    ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
    // The file part must be named attachment; there is no message part here, so the server creates
    // the message itself and answers 201.
    final JsonNode image = call(token, multipart(API + "/chats/" + chatId + "/attachments")
        .file(new MockMultipartFile("attachment", "picture.png", "image/png", png.toByteArray())), null,
        status().isCreated());
    assertEquals(40, image.at("/attachment/imageWidth").asInt());
    assertTrue(image.at("/attachment/hasThumbnail").asBoolean());
    final String imageId = image.get("id").asText();
    // The three bytes are no playable video, yet the video endpoints below still answer OK for
    // this message.
    final JsonNode video = call(token, multipart(API + "/chats/" + chatId + "/attachments")
        .file(new MockMultipartFile("attachment", "clip.mp4", "video/mp4", new byte[] {1, 2, 3})), null,
        status().isCreated());

    // These requests bypass call() because their answers are binary or plain text, not JSON.
    final String auth = "Bearer " + token;
    // The original file comes back byte for byte.
    mvc.perform(get(API + "/messages/" + imageId + "/attachment").header("Authorization", auth))
        .andExpect(status().isOk()).andExpect(content().bytes(png.toByteArray()));
    mvc.perform(get(API + "/messages/" + imageId + "/attachment/thumbnail?size=SMALL").header("Authorization", auth))
        .andExpect(status().isOk());
    mvc.perform(get(API + "/messages/" + imageId + "/attachment/preview").header("Authorization", auth))
        .andExpect(status().isOk());
    mvc.perform(get(API + "/messages/" + video.get("id").asText() + "/attachment/video").header("Authorization", auth))
        .andExpect(status().isOk());
    // The video URL points at drive's unauthenticated preview endpoint.
    mvc.perform(get(API + "/messages/" + video.get("id").asText() + "/attachment/video/url").header("Authorization", auth))
        .andExpect(status().isOk()).andExpect(content().string(containsString("/drive/api/unauthenticated/previewVideoFile/")));
    // An image message has no video, so the video endpoint refuses it.
    assertRefused(IllegalArgumentException.class, token, get(API + "/messages/" + imageId + "/attachment/video"));
    // attachmentFilter=IMAGES keeps the image message and drops the video message.
    assertEquals(List.of(imageId), ids(call(token, get(API + "/chats/" + chatId + "/messages?attachmentFilter=IMAGES"),
        null, status().isOk()).get("items")));

    // a message that cannot be created takes its file back out of drive
    final long before = jdbc.queryForObject("SELECT count(*) FROM conversation_attachment", Long.class);
    // The message part reuses the image message's id, so no new message can be created. The
    // request still answers 200, and the unchanged attachment count shows the new file was not
    // kept.
    mvc.perform(multipart(API + "/chats/" + chatId + "/attachments")
        .file(new MockMultipartFile("attachment", "again.png", "image/png", png.toByteArray()))
        .file(new MockMultipartFile("message", "", "application/json", message(imageId, chatId, me, null).getBytes()))
        .header("Authorization", auth)).andExpect(status().isOk());
    assertEquals(before, jdbc.queryForObject("SELECT count(*) FROM conversation_attachment", Long.class));
  }

  @Test
  void changesSyncFullyThenSinceTheToken() throws Exception {
    final long me = person("ACTIVE", false);
    final long other = person("ACTIVE", false);
    final String token = token(me);
    // A chat started by me with other.
    final String kept = call(token, post(API + "/chats"), chat(null, "MULTI_USER_CHAT", "Kept", other), status().isOk())
        .get("id").asText();
    // A chat started by other with me, which other later rewrites so that me drops out.
    final String left = call(token(other), post(API + "/chats"), chat(null, "MULTI_USER_CHAT", "Left", me),
        status().isOk()).get("id").asText();
    // an app from before user groups syncs fully, then updates
    final JsonNode full = call(token, get(API + "/changes").header("User-Agent", "JustConnect/30100 (Android/14)"), null,
        status().isOk());
    // A full sync carries every kind of item, settings included.
    assertTrue(types(full).containsAll(List.of("CHAT", "USER", "USER_GROUP", "MESSAGE", "SETTING", "CHAT_SETTINGS")),
        full.toString());

    call(token, post(API + "/chats/" + kept + "/messages"), message(UUID.randomUUID().toString(), kept, me, "news"),
        status().isCreated());
    // Other sends the chat back with only themself as participant, which removes me; for me this
    // shows as DELETE_CHAT.
    call(token(other), put(API + "/chats"), chat(left, "MULTI_USER_CHAT", "Left", other), status().isOk());
    // The same app in a newer build; every delta below uses this agent.
    final String agent = "JustConnect/30300 (Android/14)";
    // The token from the full sync limits the answer to changes made since then.
    final JsonNode delta = call(token, get(API + "/changes?token=" + full.get("nextToken").asText())
        .header("User-Agent", agent), null, status().isOk());
    assertTrue(delta.toString().contains("\"news\""), delta.toString());
    assertTrue(types(delta).contains("DELETE_CHAT") && delta.toString().contains(left), delta.toString());
    // Settings did not change since the token, so the delta leaves them out.
    assertFalse(types(delta).contains("SETTING"), delta.toString());
    // the user groups come in full once, for the app that updated past the version that brought them
    assertTrue(types(delta).contains("USER_GROUP"), delta.toString());
    // The next delta with the same agent does not repeat the user groups that were already sent.
    assertFalse(types(call(token, get(API + "/changes?token=" + delta.get("nextToken").asText())
        .header("User-Agent", agent), null, status().isOk())).contains("USER_GROUP"));
    // A token taken in this tenant is refused for a person of another tenant.
    assertRefused(IllegalTenantException.class, token(otherTenantPerson()), get(API + "/changes?token="
        + full.get("nextToken").asText()));
  }

  @Test
  void settingsSearchAndPushTokens() throws Exception {
    final long me = person("ACTIVE", false);
    final String token = token(me);
    assertTrue(call(token, get(API + "/settings"), null, status().isOk()).size() > 0);

    final long found = person("ACTIVE", false);
    // The people service is told about two persons directly through its internal endpoint.
    // 999999999 has no person row, and only the existing person comes back from the search.
    for (long id : new long[] {found, 999_999_999L}) {
      final String body = "{\"tenantId\":\"" + TENANT + "\",\"fullName\":\"Searched Person " + id + "\",\"active\":true}";
      HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + people.port()
          + "/internal/people/" + id)).PUT(HttpRequest.BodyPublishers.ofString(body))
          .header("Content-Type", "application/json").build(), HttpResponse.BodyHandlers.ofString());
    }
    // The lower-case query matches the capitalised name, and results are read from the item
    // fields.
    final JsonNode result = call(token, get(API + "/search/participants/name?query=searched"), null, status().isOk());
    assertEquals(List.of("PROFILE," + found), ids(result.findValues("item")));

    // Registering answers 201 the first time. The platform in the path matches regardless of case,
    // so ANDROID finds the same registration and answers 304.
    push(token, post(API + "/push/android"), "\"device-1\"", status().isCreated());
    push(token, post(API + "/push/ANDROID"), "\"device-1\"", status().isNotModified());
    // A blank device token is a bad request.
    push(token, post(API + "/push/ios"), "\" \"", status().isBadRequest());
    push(token, delete(API + "/push/android/device-1"), null, status().isNoContent());
    // Removing a registration a second time answers 304 instead of 204.
    push(token, delete(API + "/push/android/device-1"), null, status().isNotModified());
    // An unknown platform is refused as an illegal argument.
    assertRefused(IllegalArgumentException.class, token, post(API + "/push/windows")
        .contentType(MediaType.APPLICATION_JSON).content("\"device-1\""));
  }

  @Test
  void callsWithoutAValidTokenOrOnForeignChatsAreRefused() throws Exception {
    // Without a header or with a malformed token, the answer is 401 and not an exception.
    mvc.perform(get(API + "/chats")).andExpect(status().isUnauthorized());
    mvc.perform(get(API + "/chats").header("Authorization", "Bearer not-a-token")).andExpect(status().isUnauthorized());
    final long blocked = person("ACTIVE", false);
    final String blockedToken = token(blocked);
    // The token was issued before the block, and it is refused afterwards, so the person's status
    // counts on each request.
    jdbc.update("UPDATE person SET status = 'BLOCKED' WHERE id = ?", blocked);
    mvc.perform(get(API + "/chats").header("Authorization", "Bearer " + blockedToken))
        .andExpect(status().isUnauthorized());

    final long owner = person("ACTIVE", false);
    final String chatId = call(token(owner), post(API + "/chats"), chat(null, "MULTI_USER_CHAT", "Private",
        person("ACTIVE", false)), status().isOk()).get("id").asText();
    final String stranger = token(person("ACTIVE", false));
    // A person who is not a participant may not read the messages.
    assertRefused(PermissionDeniedException.class, stranger, get(API + "/chats/" + chatId + "/messages"));
    // A chat id that is not a UUID is refused as an illegal argument.
    assertRefused(IllegalArgumentException.class, stranger, get(API + "/chats/not-an-id"));
    // a person of another tenant is no participant
    assertRefused(PermissionDeniedException.class, token(owner), post(API + "/chats")
        .contentType(MediaType.APPLICATION_JSON).content(chat(null, "ONE_ON_ONE", null, otherTenantPerson())));
  }

  /**
   * Moves a fresh person to a random tenant id, different from TENANT, so they share no tenant
   * with the other test persons.
   */
  private long otherTenantPerson() {
    final long id = person("ACTIVE", false);
    jdbc.update("UPDATE person SET tenant_id = ? WHERE id = ?", UUID.randomUUID(), id);
    return id;
  }

  /**
   * Like call() but with no Accept-Language and no parsing, for endpoints checked only by their
   * status.
   */
  private void push(final String token, final MockHttpServletRequestBuilder request, final String body,
      final ResultMatcher status) throws Exception {
    if (body != null) {
      request.contentType(MediaType.APPLICATION_JSON).content(body);
    }
    mvc.perform(request.header("Authorization", "Bearer " + token)).andExpect(status);
  }

  /**
   * The English Accept-Language goes on every request, and empty answers such as 204 become a JSON
   * null node instead of a parse error.
   */
  private JsonNode call(final String token, final MockHttpServletRequestBuilder request, final String body,
      final ResultMatcher status) throws Exception {
    request.header("Authorization", "Bearer " + token).header("Accept-Language", "en");
    if (body != null) {
      request.contentType(MediaType.APPLICATION_JSON).content(body);
    }
    final String answer = mvc.perform(request).andExpect(status).andReturn().getResponse().getContentAsString();
    return answer.isEmpty() ? JSON.nullNode() : JSON.readTree(answer);
  }

  /**
   * Only the direct cause of the wrapper is checked, so the controller's exception must be wrapped
   * exactly once.
   */
  private void assertRefused(final Class<? extends Exception> refusal, final String token,
      final MockHttpServletRequestBuilder request) {
    final NestedServletException e = assertThrows(NestedServletException.class,
        () -> mvc.perform(request.header("Authorization", "Bearer " + token)));
    assertInstanceOf(refusal, e.getCause());
  }

  /**
   * Builds the chat JSON and leaves out id and title when they are null. Example: chat(null,
   * "ONE_ON_ONE", null, 7) gives {"type":"ONE_ON_ONE","participants":["PROFILE,7"]}.
   */
  private static String chat(final String id, final String type, final String title, final long... participants) {
    final StringBuilder ids = new StringBuilder();
    for (long participant : participants) {
      // The comma is written only between entries, never before the first.
      ids.append(ids.length() == 0 ? "" : ",").append("\"PROFILE,").append(participant).append('"');
    }
    return "{" + (id == null ? "" : "\"id\":\"" + id + "\",") + "\"type\":\"" + type + "\","
        + (title == null ? "" : "\"title\":\"" + title + "\",") + "\"participants\":[" + ids + "]}";
  }

  /**
   * A null text leaves the field out, which the attachment test uses for its message part.
   */
  private static String message(final String id, final String chatId, final long author, final String text) {
    return "{\"id\":\"" + id + "\",\"type\":\"TEXT\",\"chatId\":\"" + chatId + "\",\"authorId\":\"PROFILE," + author
        + "\"" + (text == null ? "" : ",\"text\":\"" + text + "\"") + "}";
  }

  /**
   * Keeps the answer's order, so the callers' list comparisons check the order too.
   */
  private static List<String> ids(final Iterable<JsonNode> items) {
    final List<String> ids = new ArrayList<>();
    items.forEach(item -> ids.add(item.get("id").asText()));
    return ids;
  }

  /**
   * Reads the type of each change under items; the answer must have an items array.
   */
  private static List<String> types(final JsonNode changes) {
    final List<String> types = new ArrayList<>();
    changes.get("items").forEach(change -> types.add(change.get("type").asText()));
    return types;
  }
}
