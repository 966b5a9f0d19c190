/*
 * Holds one chat as an immutable value: the constructor stores each argument in a final field and
 * each getter returns it unchanged. The three sets are kept by reference, not copied, so a caller
 * that changes a set it passed in or got back changes this object as well. Current and removed
 * participants stay in separate sets, and Conversations.firstRecipientId reads both.
 */
package de.braretix.onx.message.model;

import java.util.Set;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.joda.time.DateTime;

import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.container.shared.model.TenantId;
import de.braretix.onx.message.shared.model.ConversationId;
import de.braretix.onx.message.shared.model.ConversationType;
import de.braretix.onx.usergroup.model.UserGroupId;

/**
 * A chat: its participants (people and user groups), those who were removed, and its title.
 */
@ParametersAreNonnullByDefault
public class Conversation {

  private final ConversationId _id;
  private final ConversationType _type;
  private final TenantId _tenantId;
  /**
   * May be null, and getCustomTitle returns that null as is, so every reader must check it.
   */
  @Nullable
  private final String _customTitle;
  private final Set<PersonId> _participants;
  /**
   * Kept apart from _participants, so a removed person is found only by looking in this set too.
   */
  private final Set<PersonId> _deletedParticipants;
  private final Set<UserGroupId> _userGroups;
  private final DateTime _lastMessageDate;

  /**
   * No argument is checked; the class-wide nonnull default is only an annotation, so a null passed
   * in is stored.
   */
  public Conversation(final ConversationId id, final ConversationType type, final TenantId tenantId,
      @Nullable final String customTitle, final Set<PersonId> participants, final Set<PersonId> deletedParticipants,
      final Set<UserGroupId> userGroups, final DateTime lastMessageDate) {
    _id = id;
    _type = type;
    _tenantId = tenantId;
    _customTitle = customTitle;
    _participants = participants;
    _deletedParticipants = deletedParticipants;
    _userGroups = userGroups;
    _lastMessageDate = lastMessageDate;
  }

  @Nonnull
  public ConversationId getId() {
    return _id;
  }

  @Nonnull
  public ConversationType getType() {
    return _type;
  }

  @Nonnull
  public TenantId getTenantId() {
    return _tenantId;
  }

  @CheckForNull
  public String getCustomTitle() {
    return _customTitle;
  }

  @Nonnull
  public Set<PersonId> getParticipants() {
    return _participants;
  }

  @Nonnull
  public Set<PersonId> getDeletedParticipants() {
    return _deletedParticipants;
  }

  @Nonnull
  public Set<UserGroupId> getUserGroups() {
    return _userGroups;
  }

  /** The date of the last message, or of the creation while there is none. */
  @Nonnull
  public DateTime getLastMessageDate() {
    return _lastMessageDate;
  }

  @Override
  public String toString() {
    // Leaves out the tenant, title, removed participants and last message date.
    return "Conversation(" + _id + ", " + _type + ", " + _participants + ", " + _userGroups + ")";
  }
}
