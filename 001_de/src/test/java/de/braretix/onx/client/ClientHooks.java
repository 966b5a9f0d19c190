package de.braretix.onx.client;

import com.ellebex.toro.client.event.GlobalEventManager;
import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.JsArrayString;
import com.google.gwt.user.client.rpc.AsyncCallback;

import de.braretix.onx.common.presentation.client.ClientFactoryImpl;
import de.braretix.onx.common.presentation.client.events.EventManager;
import de.braretix.onx.common.presentation.client.events.ToggleJustContextSearchEvent;
import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.common.shared.model.ProfileId;
import de.braretix.onx.container.presentation.client.EntityChangedEvent;
import de.braretix.onx.container.shared.model.EntityId;
import de.braretix.onx.container.shared.model.NewsChannelId;
import de.braretix.onx.container.shared.model.NewsPostId;
import de.braretix.onx.conversation.presentation.client.events.ChatBarClosedEvent;
import de.braretix.onx.conversation.presentation.client.events.ChatBarOpenedEvent;
import de.braretix.onx.conversation.presentation.client.events.ConversationChangedEvent;
import de.braretix.onx.drive.presentation.client.DriveClientFactory;
import de.braretix.onx.drive.shared.model.DriveDocumentId;
import de.braretix.onx.drive.shared.model.DriveShareId;
import de.braretix.onx.message.shared.model.ConversationId;
import de.braretix.onx.person.shared.model.settings.ProfileSettings;
import de.braretix.onx.searchnew.presentation.client.ui.HistoryTokenSearchSuggestModelVisitor;
import de.braretix.onx.searchnew.shared.model.ArticleSuggest;
import de.braretix.onx.searchnew.shared.model.ChapterSuggest;
import de.braretix.onx.searchnew.shared.model.ChatId;
import de.braretix.onx.searchnew.shared.model.ChatSuggest;
import de.braretix.onx.searchnew.shared.model.ConversationSuggest;
import de.braretix.onx.searchnew.shared.model.DriveDocumentSearchResultBadgeModel.DocumentType;
import de.braretix.onx.searchnew.shared.model.DriveDocumentSuggest;
import de.braretix.onx.searchnew.shared.model.EntitySuggest;
import de.braretix.onx.searchnew.shared.model.NewsChannelSuggest;
import de.braretix.onx.searchnew.shared.model.NewsPostSuggest;
import de.braretix.onx.searchnew.shared.model.PersonSuggest;
import de.braretix.onx.searchnew.shared.model.WikiSuggest;
import de.braretix.onx.searchnew.shared.model.WorkstreamSuggest;
import de.braretix.onx.workstream.shared.model.WorkstreamMessageId;

import java.util.Date;

/**
 * The browser tests' hooks into the running client ({@code window.jucoTest}): they call its
 * factories and managers as the pages do, and record what its listeners and callbacks get in
 * {@code jucoTest.received}.
 */
public class ClientHooks implements EntryPoint {

  private static final ClientFactoryImpl CLIENT = ClientFactoryImpl.INSTANCE;
  /**
   * Created once and exported by reference. Every record in the session lands in this one array,
   * in call order.
   */
  private static final JsArrayString RECEIVED = JsArrayString.createArray().cast();

  @Override
  public void onModuleLoad() {
    // The listeners are registered before the hooks are exported, so no event fired through
    // jucoTest can go unrecorded.
    final EventManager events = CLIENT.eventManager();
    events.registerListener(EntityChangedEvent.class, event -> record("entityChanged " + event.getEntityId()));
    events.registerListener(ChatBarOpenedEvent.class, event -> record("chatBarOpened"));
    events.registerListener(ChatBarClosedEvent.class, event -> record("chatBarClosed"));
    export(RECEIVED);
  }

  private static void record(final String text) {
    RECEIVED.push(text);
  }

  /**
   * JavaScript numbers reach JSNI as double, because a Java long cannot cross that boundary. The
   * cast truncates any fraction, and ids above 2^53 do not arrive exact.
   */
  static void startChatWith(final double personId) {
    CLIENT.chatNGClientFactory().startChatWith(new PersonId((long) personId));
  }

  static void userMayChat(final boolean userMayChat) {
    CLIENT.chatNGClientFactory().setUserMayChat(userMayChat);
  }

  static void conversationChanged(final String conversationId, final String sourceApp) {
    CLIENT.eventManager().handleEvent(new ConversationChangedEvent(ConversationId.parseNonnull(conversationId),
        sourceApp));
  }

  static void toggleSearch(final boolean open) {
    CLIENT.eventManager().handleEvent(new ToggleJustContextSearchEvent(open));
  }

  /**
   * Fires each wiki edit link event once, in order: render, lock, activate, deactivate, remove,
   * then a scroll of 40. Only a click on the rendered link records anything.
   */
  static void wikiEditLink() {
    final GlobalEventManager manager = GlobalEventManager.getInstance();
    manager.fireRenderWikiEditLink("wiki", () -> record("wikiEditLinkClicked"), "Edit", 2);
    manager.fireLockWikiEditLink("wiki", true);
    manager.fireActivateWikiEditLink();
    manager.fireDeactivateWikiEditLink();
    manager.fireRemoveWikiEditLink("wiki");
    manager.fireAdjustEntityScrollPosition(40);
  }

  /**
   * Records asynchronously: "presence …" or "presence failed …" appears only after the promise
   * settles, not when this call returns. Each callback returns null because then() needs a value
   * back.
   */
  static void presence(final double personId) {
    CLIENT.chatClientFactory().connection().getPresenceByUserId(new PersonId((long) personId))
        .then(presence -> {
          record("presence " + presence);
          return null;
        }, error -> {
          record("presence failed " + error.getMessage());
          return null;
        });
  }

  /**
   * The first three records are made right away. shareName, granted and translated follow only
   * when their callbacks answer. refreshFolder records nothing.
   */
  static void drive() {
    final DriveClientFactory drive = CLIENT.driveFactory();
    final DriveDocumentId file = new DriveDocumentId("doc-1");
    record(drive.urlToFile(file) + " " + drive.urlToFolder(file) + " " + drive.urlToShare(new DriveShareId("s-1")));
    // A folder with an entity and a file without one, so both token forms are recorded on one
    // line.
    record(drive.getHistoryToken(file, DocumentType.FOLDER, new EntityId(7)) + " "
        + drive.getHistoryToken(file, DocumentType.FILE, null));
    record(drive.getIconUrlForMimeType("image/png") + " " + drive.getFolderIcon().asString());
    drive.getShareName(new DriveShareId("s-1"), name -> record("shareName " + name));
    drive.grantShareAccess(new PersonId(3), new DriveShareId("s-1"), "grant-1", bits -> record("granted " + bits));
    drive.translate("drive.folder", text -> record("translated " + text));
    drive.refreshFolder("folder-1");
  }

  /**
   * Records one line once the person service answers, either the device count or the failure
   * message.
   */
  static void profileSettings(final double personId) {
    CLIENT.personClientFactory().personController().getProfileSettings(new PersonId((long) personId),
        new AsyncCallback<ProfileSettings>() {
          @Override
          public void onSuccess(final ProfileSettings result) {
            record("profileSettings " + result.getMobileDevicesCount());
          }

          @Override
          public void onFailure(final Throwable caught) {
            record("profileSettings failed " + caught.getMessage());
          }
        });
  }

  /** Records the token of a suggestion of each kind. */
  static void suggestionTokens() {
    // The query text has a space in it, so the recorded tokens show how the query is carried.
    final HistoryTokenSearchSuggestModelVisitor tokens = new HistoryTokenSearchSuggestModelVisitor("a b", CLIENT);
    // A fixed id keeps the tokens predictable. The chat suggestion reuses it through asString, so
    // both suggestions refer to one conversation.
    final ConversationId chat = ConversationId.parseNonnull("c0000000-0000-4000-8000-000000000001");
    record(tokens.visitEntity(new EntitySuggest(new EntityId(7), "Entity")));
    record(tokens.visitPerson(new PersonSuggest(new ProfileId(5), "Person", null, new Date(), true, false)));
    record(tokens.visitWorkstream(new WorkstreamSuggest(new WorkstreamMessageId(41L), "Post")));
    record(tokens.visitNewsPost(new NewsPostSuggest(new NewsPostId("WORKSTREAM_MESSAGE,42"), "News post")));
    record(tokens.visitNewsChannel(new NewsChannelSuggest(new NewsChannelId("ENTITY,8"), "Channel")));
    record(tokens.visitConversation(new ConversationSuggest(chat, "Conversation")));
    record(tokens.visitChat(new ChatSuggest(new ChatId(chat.asString()), "Chat")));
    record(tokens.visitDriveDocument(new DriveDocumentSuggest(new DriveDocumentId("doc-1"), "Document",
        DocumentType.FILE, new EntityId(7))));
    record(tokens.visitWiki(new WikiSuggest("w1", "Wiki")));
    record(tokens.visitChapter(new ChapterSuggest("c1", "Chapter")));
    record(tokens.visitArticle(new ArticleSuggest("a1", "Article")));
  }

  /**
   * The JSNI wildcard (*) only resolves because none of these methods is overloaded. $entry runs
   * each call through GWT's entry handling, so uncaught exceptions go to its handler. The hooks
   * get the same RECEIVED array that record pushes to, so later entries show without exporting
   * again.
   */
  private static native void export(JsArrayString received) /*-{
    $wnd.jucoTest = {
      received: received,
      startChatWith: $entry(@de.braretix.onx.client.ClientHooks::startChatWith(*)),
      userMayChat: $entry(@de.braretix.onx.client.ClientHooks::userMayChat(*)),
      conversationChanged: $entry(@de.braretix.onx.client.ClientHooks::conversationChanged(*)),
      toggleSearch: $entry(@de.braretix.onx.client.ClientHooks::toggleSearch(*)),
      wikiEditLink: $entry(@de.braretix.onx.client.ClientHooks::wikiEditLink(*)),
      presence: $entry(@de.braretix.onx.client.ClientHooks::presence(*)),
      drive: $entry(@de.braretix.onx.client.ClientHooks::drive(*)),
      profileSettings: $entry(@de.braretix.onx.client.ClientHooks::profileSettings(*)),
      suggestionTokens: $entry(@de.braretix.onx.client.ClientHooks::suggestionTokens(*))
    };
  }-*/;
}
