package de.braretix.onx.message.model;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import org.joda.time.DateTime;

/**
 * How many messages of a chat a person has not read, and up to when they read it.
 */
public class ConversationReadData {

  private final int _unreadCount;
  /**
   * May be null, so getReadDate callers must check it; the unread count is always set.
   */
  @Nullable
  private final DateTime _readDate;

  public ConversationReadData(final int unreadCount, @Nullable final DateTime readDate) {
    _unreadCount = unreadCount;
    _readDate = readDate;
  }

  public int getUnreadCount() {
    return _unreadCount;
  }

  @CheckForNull
  public DateTime getReadDate() {
    return _readDate;
  }
}
