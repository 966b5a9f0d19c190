package de.braretix.onx.searchnew.shared.model;

import de.braretix.onx.container.shared.model.SearchableId;

import javax.annotation.Nonnull;

/**
 * The id of a chat that the search found by its title. Its string form is the chat app's route of
 * the chat ("conversation/id=&lt;uuid&gt;"), which the badge's token {@code /chat/<route>} names.
 */
public final class ChatId implements SearchableId {

  private static final long serialVersionUID = 1L;

  private String _uuid;

  /** For GWT serialization. */
  ChatId() {
  }

  /**
   * The uuid must not be null; equals and hashCode dereference it.
   */
  public ChatId(final String uuid) {
    _uuid = uuid;
  }

  @Nonnull
  public String getUuid() {
    return _uuid;
  }

  /** @return the index document's id, "CHAT,&lt;uuid&gt;" */
  @Override
  public String asString() {
    return "CHAT," + _uuid;
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof ChatId && ((ChatId) o)._uuid.equals(_uuid);
  }

  @Override
  public int hashCode() {
    return _uuid.hashCode();
  }

  @Override
  public String toString() {
    // The route, not the index id: uuid "abc" gives "conversation/id=abc" here but "CHAT,abc" from
    // asString.
    return "conversation/id=" + _uuid;
  }
}
