package de.braretix.onx.searchnew.shared.model;

import de.braretix.onx.message.shared.model.ConversationId;

/**
 * A suggestion of the search: a chat, found by its title.
 */
public class ChatSuggest extends SuggestModel<ConversationId, ChatSuggest> {

  private static final long serialVersionUID = 1L;

  private ConversationId _id;
  private String _name;

  /** For GWT serialization. */
  ChatSuggest() {
  }

  public ChatSuggest(final ConversationId id, final String name) {
    _id = id;
    _name = name;
  }

  @Override
  public ConversationId getId() {
    return _id;
  }

  public String getName() {
    return _name;
  }
}
