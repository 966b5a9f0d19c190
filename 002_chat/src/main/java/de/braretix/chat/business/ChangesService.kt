/*
 * Assembles the data a chat client needs to synchronise, either as a full snapshot or as the
 * differences since a given instant. getChanges picks a command object from the query type and
 * calls its execute, which reads a set of lazy properties. Each property may read others, so the
 * properties form a dependency graph that is evaluated on first access and then cached for the
 * life of that command. A new command is built per call, so nothing is kept between requests,
 * while values used by several properties, such as the message list, are fetched only once per
 * request. The full path caps its chat and message lists with constants, and the incremental path
 * also reports deleted chats, reactions and pins.
 */
package de.braretix.chat.business

import de.braretix.chat.business.model.ChangeQuery
import de.braretix.chat.business.model.ChangeQuery.Companion.includeUncertain
import de.braretix.chat.business.model.Changes
import de.braretix.chat.business.model.ChatMessage
import de.braretix.chat.business.model.ChatMessageReaction
import de.braretix.chat.business.model.ChatParticipant
import de.braretix.chat.business.model.ChatSettings
import de.braretix.chat.business.model.UserMessage
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.LimitOffset
import de.braretix.chat.model.ParticipantId
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.TenantId
import de.braretix.chat.model.UserGroupId
import de.braretix.chat.util.flattenValues
import de.braretix.chat.util.getDefaultSize
import de.braretix.chat.util.union

import java.time.Instant
import java.util.LinkedHashSet

import org.springframework.stereotype.Service

/**
 * queries for the changes
 */
@Service
class ChangesService(
  private val chatService: ChatService,
  private val chatMessageService: ChatMessageService,
  private val chatParticipantService: ChatParticipantService,
  private val profileService: ProfileService,
  private val userGroupService: UserGroupService,
  private val chatSettingsService: ChatSettingsService,
  private val chatReadDateService: ChatReadDateService,
) {
  /**
   * The helpers here are stateless and take the service as a parameter, so both inner command
   * classes use them.
   */
  companion object {
    /** none of the chat list query should exceed this size */
    private const val MAX_CHATS_IN_CHANGES = 500

    /** none of the message list query should exceed this size (there can be multiple chats to return) */
    private const val MAX_MESSAGES_IN_CHANGES = 2000

    /**
     * The safe cast keeps only participants whose id is a ProfileId, so user-group participants
     * are dropped here and collected by getUserGroupIds instead; LinkedHashSet removes duplicates
     * while keeping first-seen order.
     */
    private fun getProfileIds(participants: Collection<ChatParticipant>): Set<ProfileId> =
      participants.mapNotNullTo(LinkedHashSet(getDefaultSize(participants))) { it.participantId as? ProfileId }

    private fun getUserGroupIds(participants: Collection<ChatParticipant>): Set<UserGroupId> =
      participants.mapNotNullTo(LinkedHashSet(getDefaultSize(participants))) { it.participantId as? UserGroupId }

    private fun getAuthorIds(messages: Collection<ChatMessage>) =
      messages.mapTo(LinkedHashSet(getDefaultSize(messages))) { it.author }

    private fun getReactorIds(reactions: Collection<ChatMessageReaction>) =
      reactions.mapTo(LinkedHashSet(getDefaultSize(reactions))) { it.authorId }

    private fun getIds(messages: Collection<ChatMessage>) =
      messages.mapTo(LinkedHashSet(getDefaultSize(messages))) { it.id }

    /**
     * Only UserMessage instances can cite; other message kinds and messages without a citation
     * contribute nothing.
     */
    private fun getCitedMessageIds(messages: Collection<ChatMessage>) =
      messages.mapNotNullTo(LinkedHashSet(getDefaultSize(messages))) { (it as? UserMessage)?.citedMessageId }

    /**
     * Only the content of the returned page is kept; the full sync calls this without
     * updatedSince, so null is passed through to getRecentMessages.
     */
    private fun getMessages(
      service: ChatMessageService,
      chatIds: Collection<ChatId>,
      updatedSince: Instant? = null,
    ) = service.getRecentMessages(chatIds, updatedSince, MAX_MESSAGES_IN_CHANGES).content

    /**
     * Requests a single LimitOffset page of at most MAX_CHATS_IN_CHANGES chats for the user within
     * the tenant and keeps its content.
     */
    private fun getChats(
      service: ChatService,
      currentUserId: ProfileId,
      currentTenantId: TenantId,
    ) = service.getRecentChats(
      currentUserId,
      currentTenantId,
      LimitOffset(limit = MAX_CHATS_IN_CHANGES),
    ).content

    /**
     * These overloads keep only the values of the id-keyed map returned by findByIds, as a list.
     */
    private fun findAllById(service: ChatService, ids: Set<ChatId>) = service.findByIds(ids).values.toList()

    private fun findAllById(service: ProfileService, ids: Set<ProfileId>) = service.findByIds(ids).values.toList()

    private fun findAllById(service: UserGroupService, ids: Set<UserGroupId>) =
      service.findByIds(ids).values.toList()

    /**
     * flattenValues merges the per-chat participant lists into one collection.
     */
    private fun findAllByChatId(service: ChatParticipantService, ids: Set<ChatId>) =
      service.findByChatIds(ids).flattenValues()
  }

  /**
   * execute is the single entry point; all queries run lazily while it builds the result.
   */
  private sealed interface ChangesCommand {
    fun execute(): Changes
  }

  /**
   * The when covers both ChangeQuery variants; Changed carries since and includeUncertain into the
   * incremental command, while All needs only the user and tenant.
   */
  fun getChanges(query: ChangeQuery, profileId: ProfileId, tenantId: TenantId) = when (query) {
    is ChangeQuery.All -> FullChangesCommand(profileId, tenantId)
    is ChangeQuery.Changed -> IncrementalChangesCommand(
      profileId,
      tenantId,
      query.since,
      query.includeUncertain,
    )
  }.execute()

  private inner class FullChangesCommand(
    private val currentUserId: ProfileId,
    private val currentTenantId: TenantId,
  ) : ChangesCommand {
    // chats is the root of the full-sync graph: chatIds, participants, messages, pinned messages
    // and settings all derive from it, so chats beyond the 500 cap contribute nothing further.
    private val chats by lazy {
      getChats(this@ChangesService.chatService, currentUserId, currentTenantId)
    }
    private val chatIds by lazy {
      chats.mapTo(LinkedHashSet(getDefaultSize(chats))) { it.id }
    }
    private val participantsInChats by lazy {
      findAllByChatId(this@ChangesService.chatParticipantService, chatIds)
    }
    private val messages by lazy {
      getMessages(this@ChangesService.chatMessageService, chatIds)
    }
    private val citedMessages by lazy {
      // Cited messages already in the loaded list are subtracted so they are not fetched or sent
      // twice; for example citations {5, 7} with loaded ids {5, 6} fetch only message 7.
      val citedMessageIds = getCitedMessageIds(messages) - getIds(messages)
      this@ChangesService.chatMessageService.findByIds(citedMessageIds).values.toList()
    }
    private val reactions by lazy {
      this@ChangesService.chatMessageService.getReactions(getIds(messages)).values.flatten()
    }
    // Passes a function reference to lazy, giving the same once-only caching as the other
    // properties.
    private val pinnedMessages by lazy(::initPinnedMessages)
    private val profiles by lazy {
      val participantIds = getProfileIds(participantsInChats)
      val authorIds = getAuthorIds(messages) + getAuthorIds(citedMessages) + getReactorIds(reactions)
      // Covers participants, authors of loaded and cited messages, reactors, and the current user,
      // who is added even when they appear in none of the chats.
      findAllById(this@ChangesService.profileService, participantIds + authorIds + currentUserId)
    }
    private val userGroups by lazy {
      val participantIds = getUserGroupIds(participantsInChats)
      // The tenant's all-users group is included when it exists; setOfNotNull turns a missing
      // group into an empty set.
      val allUsersGroupId = this@ChangesService.userGroupService.findAllUsersGroup(currentTenantId)?.id
      findAllById(this@ChangesService.userGroupService, participantIds + setOfNotNull(allUsersGroupId))
    }
    private val chatSettings by lazy {
      // Chats without stored settings get a default ChatSettings for this user, so the result has
      // exactly one entry per chat id, in chatIds order.
      val chatSettings = this@ChangesService.chatSettingsService.getSettings(currentUserId, chatIds)
      chatIds.map { chatId ->
        chatSettings[chatId] ?: ChatSettings(chatId = chatId, profileId = currentUserId)
      }
    }

    // deletedChatIds is empty because a full snapshot carries no deltas.
    override fun execute() = Changes(
      updatedChats = chats,
      updatedMessages = messages,
      updatedCitedMessages = citedMessages,
      updatedReactions = reactions,
      updatedPinnedMessages = pinnedMessages,
      updatedProfiles = profiles,
      updatedUserGroups = userGroups,
      updatedChatSettings = chatSettings,
      deletedChatIds = emptySet(),
    )

    fun initPinnedMessages() =
      this@ChangesService.chatService.getPinnedMessageInfos(chatIds)
  }

  private inner class IncrementalChangesCommand(
    private val currentUserId: ProfileId,
    private val currentTenantId: TenantId,
    private val since: Instant,
    private val includeUncertain: Boolean,
  ) : ChangesCommand {
    /**
     * The user's own id plus all groups they belong to; most incremental queries match against
     * this set so that changes reaching the user through a group are found as well.
     */
    private val currentUserParticipantIds: Set<ParticipantId> by lazy {
      this@ChangesService.userGroupService.getUserGroupIdsByProfileId(currentUserId) + currentUserId
    }

    /** Chats I was added to */
    private val joinedChatIds by lazy {
      this@ChangesService.chatParticipantService.findChatsWithProfileAdded(currentUserId, since)
    }

    /** Chats I was removed from */
    private val leftChatIds by lazy {
      this@ChangesService.chatParticipantService.findChatsWithProfileRemoved(currentUserId, since)
    }

    /**
     * Chats that are (probably) deleted from my chat list (one-on-one chat without messages, dissolved group, etc.).
     * These chat-ids have to be marked as deleted in the client.
     */
    private val notParticipatingAnymoreChatIds by lazy {
      // A chat counts as deleted only if the user left it since the last sync and it is no longer
      // among their current chats; for example left {A, B} with current {B} yields {A}, while B
      // stays an update.
      val currentChatIds = this@ChangesService.chatService.findIdsOfProfile(currentUserId, currentTenantId)
      leftChatIds - currentChatIds
    }

    /** Chats I was added to and those I was removed from, except those not in my chat list anymore */
    private val updatedChats by lazy {
      // notParticipatingAnymoreChatIds is subtracted only from the joined and left ids, before
      // they are merged with the three other id sources.
      findAllById(
        this@ChangesService.chatService,
        union(
          (joinedChatIds + leftChatIds) - notParticipatingAnymoreChatIds,
          // updated chats, including pin state
          this@ChangesService.chatService.findIdsByUpdatedSyncDate(currentUserParticipantIds, since),
          this@ChangesService.chatReadDateService.findChatIdsWithUpdatedReadDateSince(
            currentUserParticipantIds,
            since,
            currentUserId,
          ),
          this@ChangesService.chatService.findOneOnOneIdsWithUpdatedPartnerProfile(
            currentUserId,
            since,
          ),
        ),
      )
    }

    private val updatedChatIds by lazy {
      updatedChats.mapTo(LinkedHashSet(getDefaultSize(updatedChats))) { it.id }
    }
    private val updatedMessages by lazy {
      // For updated messages (e.g. acknowledgements), the updated chats are interesting, not only the delivered ones
      getMessages(chatMessageService, updatedChatIds, since)
    }
    private val updatedCitedMessages by lazy {
      // Same de-duplication as in the full sync, applied to the updated message list.
      val citedMessageIds = getCitedMessageIds(updatedMessages) - getIds(updatedMessages)
      chatMessageService.findByIds(citedMessageIds).values.toList()
    }
    /**
     * Reactions are selected by participant ids and time, not by updatedChatIds, so they are not
     * limited to the chats in updatedChats.
     */
    private val updatedReactions by lazy {
      chatMessageService.getUpdatedReactions(currentUserParticipantIds, since)
    }
    private val deletedReactions by lazy {
      chatMessageService.getDeletedReactionIds(currentUserParticipantIds, since)
    }
    private val pinnedMessageInfos by lazy(::initPinnedMessages)
    private val updatedChatSettings by lazy {
      // Chat settings for updated AND joined chats (before joining them, they were not covered in the settings query)
      this@ChangesService.chatSettingsService.findUpdatedAndSpecificSettings(
        currentUserId,
        joinedChatIds,
        since,
      )
    }
    /**
     * Profiles from newly joined chats are always fetched; authors and reactors are fetched here
     * only if they are not already participants of an updated chat, and otherwise only when one of
     * the two "updated" queries reports them.
     */
    private val updatedProfiles by lazy {
      val newProfileIds = getProfileIds(participantsInJoinedChats)
      val knownProfileIds = getProfileIds(participantsInUpdatedChats)
      val newAuthorIds = (getAuthorIds(updatedMessages) + getAuthorIds(updatedCitedMessages)) -
        knownProfileIds
      val newReactorIds = getReactorIds(updatedReactions) - knownProfileIds
      // Don't miss updated profiles!
      val updatedProfileIds = chatParticipantService.findUpdatedDirectParticipants(currentUserParticipantIds, since)
      val updatedAuthorAndReactorIds = chatMessageService.findUpdatedAuthorsAndReactors(currentUserParticipantIds, since)


      // Include the current user if their profile changed since the last sync
      val currentProfile = profileService.getById(currentUserId).takeIf { it.updatedAt > since }


      listOfNotNull(currentProfile) + findAllById(
        profileService,
        union(
          newProfileIds,
          newAuthorIds,
          newReactorIds,
          updatedProfileIds,
          updatedAuthorAndReactorIds,
        ),
      )
    }
    private val updatedUserGroups by lazy {
      val newUserGroupIds = getUserGroupIds(participantsInJoinedChats)
      // Don't miss updated groups!
      val updatedUserGroupIds = chatParticipantService.findUpdatedGroupParticipants(currentUserParticipantIds, since)

      // fetch uncertain groups because they could have changed recently if requested (not mandatory in incremental sync)
      val allUserGroupId = if (includeUncertain) {
        userGroupService.findAllUsersGroup(currentTenantId)?.id
      } else {
        null
      }
      findAllById(
        userGroupService,
        newUserGroupIds + updatedUserGroupIds + setOfNotNull(allUserGroupId),
      )
    }
    /**
     * Participants are loaded once for all updated chats; participantsInJoinedChats filters this
     * list instead of querying again, so it only sees joined chats that made it into updatedChats.
     */
    private val participantsInUpdatedChats by lazy {
      findAllByChatId(
        chatParticipantService,
        updatedChatIds,
      )
    }
    private val participantsInJoinedChats by lazy {
      participantsInUpdatedChats.filter { it.chatId in joinedChatIds }
    }

    override fun execute(): Changes {
      // Pin infos with a deletedAt are unpins and are sent as message ids in
      // deletedPinnedMessages; the rest are sent as current pins.
      val (updatedPinnedMessages, deletedPinnedMessages) = pinnedMessageInfos.partition { it.deletedAt == null }

      return Changes(
        updatedChats = updatedChats,
        updatedMessages = updatedMessages,
        updatedCitedMessages = updatedCitedMessages,
        updatedReactions = updatedReactions,
        updatedPinnedMessages = updatedPinnedMessages,
        updatedProfiles = updatedProfiles,
        updatedUserGroups = updatedUserGroups,
        updatedChatSettings = updatedChatSettings,
        deletedChatIds = notParticipatingAnymoreChatIds,
        deletedReactions = deletedReactions,
        deletedPinnedMessages =
          deletedPinnedMessages.mapTo(LinkedHashSet(getDefaultSize(deletedPinnedMessages))) { it.messageId },
      )
    }

    /**
     * Unlike the full sync, pins are selected by the user's participant ids and since, not by chat
     * ids.
     */
    fun initPinnedMessages() =
      this@ChangesService.chatService.getUpdatedPinnedMessageInfos(currentUserParticipantIds, since)
  }
}
