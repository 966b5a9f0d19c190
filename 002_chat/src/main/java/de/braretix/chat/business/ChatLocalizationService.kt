/*
 * Turns chat domain objects into user-facing strings for the viewer described by an
 * AuthorizationContext: chat teasers, message bodies, chat titles, profile and group names, and
 * sentences for system messages about title, icon, pinning, creation and membership changes. Each
 * public method wraps the auth context in the private Context. Its currentUser and locale are then
 * in scope for the private extension helpers, so each branch can pick a "you" wording when the
 * viewer is the actor or the target. All text is resolved by key from the
 * ResourceBundleMessageSource. Profile and group names are loaded in batches through
 * ProfileService and UserGroupService, and missing or deleted entries fall back to localized
 * placeholder texts.
 */
package de.braretix.chat.business

import de.braretix.chat.authorization.AuthorizationContext
import de.braretix.chat.business.model.Chat
import de.braretix.chat.business.model.ChatMessage
import de.braretix.chat.business.model.DeletedMessage
import de.braretix.chat.business.model.MultiUserChat
import de.braretix.chat.business.model.OneOnOneChat
import de.braretix.chat.business.model.Profile
import de.braretix.chat.business.model.SystemMessage
import de.braretix.chat.business.model.UserGroup
import de.braretix.chat.business.model.UserMessage
import de.braretix.chat.business.model.UserMessage.Companion.teaserMessage
import de.braretix.chat.model.ChatMessagePayload
import de.braretix.chat.model.ParticipantId
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.ProfileStatus
import de.braretix.chat.model.ProfileStatus.Companion.deleted
import de.braretix.chat.model.UserGroupId
import java.util.Locale
import org.springframework.context.support.ResourceBundleMessageSource
import org.springframework.stereotype.Service

@Service
class ChatLocalizationService(private val resourceBundle: ResourceBundleMessageSource,
                              private val profileService: ProfileService,
                              private val userGroupService: UserGroupService) {
    /**
     * Returns null for system messages, so they produce no teaser. Deleted messages use the
     * localized deleted-message text and user messages use their own teaser text, and
     * localizeTeaserText then wraps both depending on the author and the chat type.
     */
    fun localizeTeaser(
            message: ChatMessage,
            chat: Chat,
            author: Profile?,
            authContext: AuthorizationContext,
            addMimeTypePrefixToFileNames: Boolean = false): String? =
            with(Context(authContext)) {
                when (message) {
                    is SystemMessage -> null
                    is DeletedMessage -> localizeTeaserText(text = localizeDeletedMessage(),
                            chat = chat, author = author)
                    is UserMessage -> localizeTeaserText(
                            text = message.teaserMessage(addMimeTypePrefixToFileNames),
                            chat = chat,
                            author = author)
                }
            }

    /**
     * User messages are returned with their stored text unchanged; only system and deleted
     * messages go through the resource bundle.
     */
    fun localizeMessage(message: ChatMessage, authContext: AuthorizationContext): String? =
            with(Context(authContext)) {
                when (message) {
                    is UserMessage -> message.message
                    is SystemMessage -> localizeSystemMessage(message)
                    is DeletedMessage -> localizeDeletedMessage()
                }
            }

    /**
     * Multi-user chats keep their stored title. One-on-one chats are named after the partner, and
     * fall back to the deleted-user text when the partner is null or deleted.
     */
    fun localizeTitleWithoutPrefix(chat: Chat, oneOnOneChatPartner: Profile?, authContext: AuthorizationContext): String =
            with(Context(authContext)) {
                when (chat) {
                    is MultiUserChat -> chat.title
                    is OneOnOneChat -> localizeOneOnOneChatTitle(oneOnOneChatPartner, false)
                }
            }

    fun localizeOneOnOneChatTitleWithPrefix(oneOnOneChatPartner: Profile?, authContext: AuthorizationContext): String =
            with(Context(authContext)) {
                localizeOneOnOneChatTitle(oneOnOneChatPartner, true)
            }

    /**
     * The all-tenant-users group gets a localized name here without quotes, unlike in the
     * participant lists built by localizeUserGroupNames.
     */
    fun localizeName(userGroup: UserGroup, authContext: AuthorizationContext): String =
            with(Context(authContext)) {
                if (userGroup.isAllTenantUsersGroup) {
                    resolveMessage("chat.group.allUsers")
                } else {
                    userGroup.name
                }
            }

    fun localizeName(profile: Profile, authContext: AuthorizationContext): String =
            Context(authContext).localizeProfileName(profile)

    /**
     * The null-or-deleted check runs first, so such a partner never reaches the status prefix
     * lookup and shows as the deleted-user text.
     */
    private fun Context.localizeOneOnOneChatTitle(oneOnOneChatPartner: Profile?, withPrefix: Boolean) =
            if (oneOnOneChatPartner == null || oneOnOneChatPartner.status.deleted) {
                resolveMessage("chat.user.deleted")
            } else {
                if (withPrefix) {
                    localizeProfileTitlePrefix(oneOnOneChatPartner)
                } else {
                    oneOnOneChatPartner.fullName
                }
            }

    /**
     * This when is used as an expression without an else, so it must cover every ProfileStatus; a
     * new status needs its own key here or the code will not compile. The full name is the first
     * argument of each status message.
     */
    private fun Context.localizeProfileTitlePrefix(profile: Profile) =
            when (profile.status) {
                ProfileStatus.INACTIVE -> resolveMessage("chat.user.status.inactive", profile.fullName)
                ProfileStatus.BLOCKED -> resolveMessage("chat.user.status.blocked", profile.fullName)
                ProfileStatus.INACTIVE_BLOCKED -> resolveMessage("chat.user.status.inactiveBlocked", profile.fullName)
                ProfileStatus.ACTIVE -> resolveMessage("chat.user.status.active", profile.fullName)
                ProfileStatus.DELETED -> resolveMessage("chat.user.status.deleted", profile.fullName)
            }

    /**
     * Own messages get the "fromMe" wrapper, and others' messages in a multi-user chat get the
     * author's name. In a one-on-one chat the text stays bare. A null author never matches
     * currentUser, and in a group chat it is named with the deleted-user text.
     */
    private fun Context.localizeTeaserText(text: String, chat: Chat, author: Profile?) =
            if (author?.id == currentUser) {
                resolveMessage("chat.teaser.fromMe", text)
            } else if (chat is MultiUserChat) {
                resolveMessage("chat.teaser.fromOther", localizeProfileName(author), text)
            } else {
                text
            }

    /**
     * There is no else branch, so every ChatMessagePayload subtype must be handled here. The
     * author id decides between the "you" and "someone" variants in the helpers.
     */
    private fun Context.localizeSystemMessage(systemMessage: SystemMessage) =
            when (val payload = systemMessage.payload) {
                is ChatMessagePayload.ChatTitleChanged ->
                    localizeChatTitleChanged(payload, systemMessage.author)
                is ChatMessagePayload.ChatIconChanged ->
                    localizeChatIconChanged(systemMessage.author)
                is ChatMessagePayload.ChatCreated ->
                    localizeChatCreated(payload, systemMessage.author)
                is ChatMessagePayload.MessagePinned ->
                    localizeMessagePinned(systemMessage.author)
                is ChatMessagePayload.PersonDeleted ->
                    localizePersonDeleted()
                is ChatMessagePayload.UserGroupDeleted ->
                    localizeUserGroupDeleted()
                is ChatMessagePayload.AddedToChat ->
                    localizeAddedToChat(payload, systemMessage.author)
                is ChatMessagePayload.RemovedFromChat ->
                    localizeRemovedFromChat(payload, systemMessage.author)
            }

    private fun Context.localizeChatTitleChanged(
            payload: ChatMessagePayload.ChatTitleChanged, author: ProfileId) =
            if (currentUser == author) {
                resolveMessage("chat.system.message.youChangedTitle", payload.oldTitle, payload.newTitle)
            } else {
                resolveMessage(
                        "chat.system.message.someoneChangedTitle",
                        localizeProfileName(author),
                        payload.oldTitle,
                        payload.newTitle)
            }

    private fun Context.localizeChatIconChanged(author: ProfileId) =
            if (currentUser == author) {
                resolveMessage("chat.system.message.youChangedIcon")
            } else {
                resolveMessage("chat.system.message.someoneChangedIcon", localizeProfileName(author))
            }

    private fun Context.localizeMessagePinned(author: ProfileId) =
            if (currentUser == author) {
                resolveMessage("chat.system.message.youPinnedMessage")
            } else {
                resolveMessage("chat.system.message.someonePinnedMessage", localizeProfileName(author))
            }

    private fun Context.localizeChatCreated(
            payload: ChatMessagePayload.ChatCreated, author: ProfileId) =
            if (currentUser == author) {
                resolveMessage("chat.system.message.youCreatedChat", payload.title)
            } else {
                resolveMessage("chat.system.message.someoneCreatedChat", localizeProfileName(author), payload.title)
            }

    private fun Context.localizePersonDeleted() =
            resolveMessage("chat.system.message.aDeletedUserWasRemovedFromTheConversation")

    private fun Context.localizeUserGroupDeleted() =
            resolveMessage("chat.system.message.aDeletedUserGroupWasRemovedFromTheConversation")

    /**
     * The participants may mix profiles and user groups. For example, 7 added participants
     * including the viewer give "You" plus four other names from localizeDisplayNames, and the
     * last branch reports 7 - 5 = 2 additional. With 3 participants, the first two names are
     * joined with commas and the third is passed separately, so the message can put a conjunction
     * before it.
     */
    private fun Context.localizeAddedToChat(payload: ChatMessagePayload.AddedToChat, author: ProfileId) =
            with(payload.participants) {
                val currentUserAffected = contains(currentUser)
                val localizedDisplayNames = localizeDisplayNames(currentUserAffected, this)
                val localizedUpdaterName = localizeUpdaterName(author)
                when {
                    // A single added participant who is the viewer needs no name list, only who
                    // added them.
                    size == 1 && currentUserAffected ->
                        resolveMessage("chat.system.message.youWereAdded", localizedUpdaterName)
                    size == 1 ->
                        resolveMessage(
                                "chat.system.message.oneWasAdded",
                                localizedDisplayNames.first(),
                                localizedUpdaterName)
                    // With at most five participants every display name is shown, so the last one
                    // is split off from the comma-joined rest.
                    size <= PROFILE_AND_GROUP_DISPLAY_LIMIT ->
                        resolveMessage(
                                "chat.system.message.someWereAdded",
                                localizedDisplayNames.take(localizedDisplayNames.size - 1).joinToString(),
                                localizedDisplayNames.last(),
                                localizedUpdaterName)
                    else ->
                        resolveMessage(
                                "chat.system.message.someAndNAdditionalWereAdded",
                                localizedDisplayNames.joinToString(),
                                size - PROFILE_AND_GROUP_DISPLAY_LIMIT,
                                localizedUpdaterName)
                }
            }

    /**
     * authorRemovedHerself marks a self-removal, and with a single participant it selects the
     * "left" wording instead of "was removed". Larger sets use the same name-list and
     * overflow-count logic as localizeAddedToChat.
     */
    private fun Context.localizeRemovedFromChat(
            payload: ChatMessagePayload.RemovedFromChat, author: ProfileId) =
            with(payload.participants) {
                val currentUserAffected = contains(currentUser)
                val authorRemovedHerself = contains(author)
                val displayNames = localizeDisplayNames(currentUserAffected, this)
                val localizedUpdaterName = localizeUpdaterName(author)
                val messageWithoutSuffix = when {
                    size == 1 && currentUserAffected && authorRemovedHerself ->
                        resolveMessage("chat.system.message.youLeft")
                    size == 1 && currentUserAffected ->
                        resolveMessage("chat.system.message.youWereRemoved", localizedUpdaterName)
                    size == 1 && authorRemovedHerself ->
                        resolveMessage("chat.system.message.oneLeft", displayNames.first())
                    size == 1 ->
                        resolveMessage("chat.system.message.oneWasRemoved", displayNames.first(), localizedUpdaterName)
                    size <= PROFILE_AND_GROUP_DISPLAY_LIMIT ->
                        resolveMessage(
                                "chat.system.message.someWereRemoved",
                                displayNames.take(displayNames.size - 1).joinToString(),
                                displayNames.last(),
                                localizedUpdaterName)
                    else ->
                        resolveMessage(
                                "chat.system.message.someAndNAdditionalWereRemoved",
                                displayNames.joinToString(),
                                size - PROFILE_AND_GROUP_DISPLAY_LIMIT,
                                localizedUpdaterName)
                }
                // The suffix is concatenated directly, so any spacing has to come from the
                // resolved suffix text. It is empty when no removed participant stays through a
                // group.
                messageWithoutSuffix + localizeStaysInChatSuffix(payload, currentUserAffected)
            }

    /**
     * It is possible that users were removed from the chat, but they are still auto-added because they are in one of
     * the groups still in the chat.
     */
    private fun Context.localizeStaysInChatSuffix(
            payload: ChatMessagePayload.RemovedFromChat, currentUserAffected: Boolean): String =
            with(payload) {
                // The checks are ordered by precedence: the viewer staying wins, then the
                // single-removal case, then any remaining stayers. For example, removing {A, B}
                // while only A stays via a group: the viewer is unaffected and participants.size
                // is 2, so oneStaysInChat is false and the "some stay" suffix is used.
                val currentUserStaysInChat = currentUserAffected && currentUser in removedProfileIdsStayingInUserGroups
                val oneStaysInChat = !currentUserStaysInChat &&
                        participants.size == 1 &&
                        removedProfileIdsStayingInUserGroups.size == 1
                val someStayInChat = !oneStaysInChat && removedProfileIdsStayingInUserGroups.isNotEmpty()
                when {
                    currentUserStaysInChat -> resolveMessage("chat.system.message.youStaySuffix")
                    oneStaysInChat -> resolveMessage("chat.system.message.oneStaysSuffix")
                    someStayInChat -> resolveMessage("chat.system.message.someStaySuffix")
                    else -> ""
                }
            }

    /**
     * The updater fills the "by whom" slot of add and remove sentences, so the viewer gets a
     * dative "you" form instead of a name.
     */
    private fun Context.localizeUpdaterName(updater: ProfileId) =
            if (currentUser == updater) {
                resolveMessage("chat.system.message.youDative")
            } else {
                localizeProfileName(updater)
            }

    private fun Context.localizeDeletedMessage() =
            resolveMessage("chat.message.deleted")

    /**
     * Builds the names shown in add and remove messages. The viewer is left out of the id lists
     * and appears instead as a leading "You" entry, which also uses one slot of
     * PROFILE_AND_GROUP_DISPLAY_LIMIT. Groups fill the slots before profiles. Which ids are chosen
     * depends on sorting by the id string, and only then are the chosen names sorted
     * alphabetically, groups and profiles separately.
     */
    private fun Context.localizeDisplayNames(
            currentUserAffected: Boolean, participants: Set<ParticipantId>): List<String> {
        val profileIds = ArrayList<ProfileId>()
        val userGroupIds = ArrayList<UserGroupId>()
        for (participant in participants) {
            if (participant is ProfileId) {
                if (participant != currentUser) {
                    profileIds.add(participant)
                }
            }
            if (participant is UserGroupId) {
                if (participant != currentUser) {
                    userGroupIds.add(participant)
                }
            }
        }
        // Example: with the viewer affected, 3 groups and 4 other profiles, limit is 4. All 3
        // groups are taken, then 4 - 3 = 1 profile, giving "You", three quoted group names and one
        // profile name.
        val limit = PROFILE_AND_GROUP_DISPLAY_LIMIT - if (currentUserAffected) 1 else 0
        val userGroupIdsToDisplay = userGroupIds.sortedBy { it.toString() }.take(limit)
        val profileIdsToDisplay = profileIds.sortedBy { it.toString() }.take(limit - userGroupIdsToDisplay.size)

        return (if (currentUserAffected) {
            listOf(resolveMessage("chat.system.message.youCapital"))
        } else {
            emptyList()
        }) +
                localizeUserGroupNames(userGroupIdsToDisplay).sorted() +
                localizeProfileNames(profileIdsToDisplay).sorted()
    }

    /**
     * Wraps the id in a one-element set, so the batch lookup returns exactly one name and first()
     * takes it.
     */
    private fun Context.localizeProfileName(profileId: ProfileId) =
            localizeProfileNames(setOf(profileId)).first()

    /**
     * Makes one findByIds call for the whole collection. The results follow the input order, and
     * ids absent from the returned map become the deleted-user text.
     */
    private fun Context.localizeProfileNames(profileIds: Collection<ProfileId>): List<String> {
        val profiles = profileService.findByIds(profileIds.toSet())
        return profileIds.map { localizeProfileName(profiles[it]) }
    }

    /**
     * Profiles that were not found or have status DELETED are shown with the deleted-user text
     * instead of their stored name.
     */
    private fun Context.localizeProfileName(profile: Profile?) =
            if (profile == null || (profile.status == ProfileStatus.DELETED)) {
                resolveMessage("chat.user.deleted")
            } else {
                profile.fullName
            }

    /**
     * Carries the viewer's profile id and locale. Every helper is an extension on Context, so
     * these two values pass through the call chain without being handed on as parameters.
     */
    private data class Context(val currentUser: ProfileId, val locale: Locale) {
        constructor(authContext: AuthorizationContext) : this(currentUser = authContext.profileId, locale = authContext.locale)
    }

    /**
     * Looks up groups in one batch, like localizeProfileNames. Missing groups get the unquoted
     * deleted-group text, while existing group names, including the localized all-users name, are
     * wrapped in double quotes.
     */
    private fun Context.localizeUserGroupNames(userGroupIds: Collection<UserGroupId>): List<String> {
        val userGroups = userGroupService.findByIds(userGroupIds.toSet())
        return userGroupIds.map {
            val userGroup = userGroups[it]
            when {
                userGroup == null -> resolveMessage("chat.group.deleted")
                userGroup.isAllTenantUsersGroup -> resolveMessage("chat.group.allUsers").embedInQuotes()
                else -> userGroup.name.embedInQuotes()
            }
        }
    }

    /**
     * The arguments fill the message's positional placeholders in order, such as {0} and {1}. When
     * there are none, null is passed instead of an empty array. The lookup uses the Context
     * locale.
     */
    private fun Context.resolveMessage(code: String, vararg args: Any): String =
            resourceBundle.getMessage(code, if (args.isNotEmpty()) args else null, locale)

    companion object {
        // The most names listed in an add or remove message, counting the viewer's "You" entry;
        // any further participants are reported only as a count.
        private const val PROFILE_AND_GROUP_DISPLAY_LIMIT = 5

        // Wraps the text in double quotes; only group names in participant lists use it.
        private fun String.embedInQuotes() =
                "\"$this\""
    }
}
