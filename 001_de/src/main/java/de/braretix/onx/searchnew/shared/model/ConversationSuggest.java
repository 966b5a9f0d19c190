package de.braretix.onx.searchnew.shared.model;

import de.braretix.onx.message.shared.model.ConversationId;

/**
 * A suggestion of the search: a conversation, found by its messages.
 */
public class ConversationSuggest extends SuggestModel<ConversationId, ConversationSuggest> {

  private static final long serialVersionUID = 1L;

  private ConversationId _id;
  private String _name;

  /** For GWT serialization. */
  ConversationSuggest() {
  }

  /**
   * Keyed by ConversationId; CompoundIdStringUtil prefixes its asString with "CHAT," to get the
   * index document's id.
   */
  public ConversationSuggest(final ConversationId id, final String name) {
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
