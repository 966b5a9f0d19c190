/*
 * Builds the index document id of a SearchableId by putting a type tag and a comma before the id's
 * string form. The type checks run in a fixed order, and the first match wins.
 */
package de.braretix.onx.searchnew.shared.model;

import de.braretix.onx.common.shared.model.ProfileId;
import de.braretix.onx.container.shared.model.NewsChannelId;
import de.braretix.onx.container.shared.model.NewsPostId;
import de.braretix.onx.container.shared.model.SearchableId;
import de.braretix.onx.drive.shared.model.DriveDocumentId;
import de.braretix.onx.message.shared.model.ConversationId;

import javax.annotation.Nonnull;

/**
 * The compound ids ("TYPE,id") of the search index's documents.
 */
public final class CompoundIdStringUtil {

  private CompoundIdStringUtil() {
  }

  /** @return the id of the index document of the given item */
  @Nonnull
  public static String getCompoundIdSearchStringFromSearchableId(final SearchableId id) {
    // Conversations get the same "CHAT," tag that ChatId.asString writes for chats found by title.
    if (id instanceof ConversationId) {
      return "CHAT," + id.asString();
    }
    if (id instanceof ProfileId) {
      // Persons use getId() rather than asString(); for example, a profile whose getId() is 42
      // gives "PERSON,42".
      return "PERSON," + ((ProfileId) id).getId();
    }
    if (id instanceof NewsPostId) {
      return "NEWS_POST," + id.asString();
    }
    if (id instanceof NewsChannelId) {
      return "NEWS_CHANNEL," + id.asString();
    }
    if (id instanceof DriveDocumentId) {
      return "DRIVE_DOCUMENT," + id.asString();
    }
    // Any other id, ChatId among them, is returned as asString gives it, so its tag must already
    // be part of that string, as ChatId's "CHAT,<uuid>" is.
    return id.asString();
  }
}
