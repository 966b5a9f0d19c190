package de.braretix.onx.searchnew.shared.model;


/**
 * A suggestion of the search: a chat, found by its title.
 */
public class ChatSuggest extends SuggestModel<ChatId, ChatSuggest> {

  private static final long serialVersionUID = 1L;

  private ChatId _id;
  private String _name;

  /** For GWT serialization. */
  ChatSuggest() {
  }

  /**
   * Keyed by ChatId, like ChatSearchResultBadgeModel; chats found by messages use
   * ConversationSuggest.
   */
  public ChatSuggest(final ChatId id, final String name) {
    _id = id;
    _name = name;
  }

  @Override
  public ChatId getId() {
    return _id;
  }

  public String getName() {
    return _name;
  }
}
