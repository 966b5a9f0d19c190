/*
 * Holds a membership change: the people and user groups it touched, plus a separate set of people
 * who stay in the chat through a user group. Unlike the other message subclasses, it takes its
 * type from the caller instead of fixing it.
 */
package de.braretix.onx.chat.model;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.joda.time.DateTime;

import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.common.shared.model.ProfileId;
import de.braretix.onx.message.shared.model.ChatMessageId;
import de.braretix.onx.message.shared.model.ConversationId;
import de.braretix.onx.usergroup.model.UserGroupId;

/**
 * People and user groups were added to or removed from a chat by the sender.
 */
@ParametersAreNonnullByDefault
public class AffectedParticipantsChatMessage extends ChatMessage {

  private final Set<ProfileId> _allAffectedPersonIds;
  private final Set<UserGroupId> _allAffectedUserGroupIds;
  private final Set<ProfileId> _removedPersonIdsStayingInUserGroups;

  public AffectedParticipantsChatMessage(final ChatMessageId id, final ChatMessageType type,
      final ConversationId conversationId, final PersonId sentFrom, final DateTime createDate,
      final DateTime modifyDate, final Set<ProfileId> allAffectedPersonIds,
      final Set<UserGroupId> allAffectedUserGroupIds, final Set<ProfileId> removedPersonIdsStayingInUserGroups) {
    // The type is passed on unchanged, so this one class serves whichever type the caller names,
    // for example ADDED_TO_CONVERSATION or REMOVED_FROM_CONVERSATION.
    super(id, type, conversationId, sentFrom, createDate, modifyDate);
    _allAffectedPersonIds = allAffectedPersonIds;
    _allAffectedUserGroupIds = allAffectedUserGroupIds;
    _removedPersonIdsStayingInUserGroups = removedPersonIdsStayingInUserGroups;
  }

  @Nonnull
  public Set<ProfileId> getAllAffectedPersonIds() {
    return _allAffectedPersonIds;
  }

  @Nonnull
  public Set<UserGroupId> getAllAffectedUserGroupIds() {
    return _allAffectedUserGroupIds;
  }

  /** The removed people who stay in the chat through one of its user groups. */
  @Nonnull
  public Set<ProfileId> getRemovedPersonIdsStayingInUserGroups() {
    return _removedPersonIdsStayingInUserGroups;
  }

  /**
   * Adds the two set sizes, so 3 people and 2 groups give 5. A group counts as one however many
   * members it has, and the staying set adds nothing to the total.
   */
  public int getTotalAffectedCount() {
    return _allAffectedPersonIds.size() + _allAffectedUserGroupIds.size();
  }
}
