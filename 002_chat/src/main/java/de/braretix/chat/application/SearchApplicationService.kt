/*
 * Turns hits from two search backends into paged DTO results for the calling profile: suggestChat
 * asks the common search for chat and person hits, and searchMessages asks the chat search for
 * message hits. Each page of hits is enriched in bulk. Profiles, chats, allowed actions and
 * one-on-one chat partners are each loaded once for all ids on the page, before the per-hit
 * mapping runs. The mapped list is then wrapped in a PageImpl that reuses the backend's pageable
 * and total count.
 */
package de.braretix.chat.application

import de.braretix.chat.application.model.ChatSearchResultDto.Companion.toChatSearchResultDto
import de.braretix.chat.application.model.ChatSettingsDto.Companion.toChatSettingsDto
import de.braretix.chat.application.model.MessageSearchResultDto
import de.braretix.chat.application.model.MessageSearchResultDto.Companion.toMessageSearchResultDto
import de.braretix.chat.application.model.MultiUserChatDto
import de.braretix.chat.application.model.ProfileDto
import de.braretix.chat.application.model.ProfileDto.Companion.toProfileDto
import de.braretix.chat.application.model.ProfileSearchResultDto.Companion.toProfileSearchResultDto
import de.braretix.chat.application.model.SearchResultDto
import de.braretix.chat.authorization.AuthorizationContext
import de.braretix.chat.business.ChatCoreSearchService
import de.braretix.chat.business.ChatLocalizationService
import de.braretix.chat.business.ChatParticipantService
import de.braretix.chat.business.ChatService
import de.braretix.chat.business.CommonCoreSearchService
import de.braretix.chat.business.ProfileService
import de.braretix.chat.business.model.Chat
import de.braretix.chat.business.model.ChatSettings
import de.braretix.chat.business.model.MultiUserChat
import de.braretix.chat.business.model.OneOnOneChat
import de.braretix.chat.model.ChatCoreSearchResult
import de.braretix.chat.model.ChatCoreSearchSortType
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatType
import de.braretix.chat.model.CommonCoreSearchModelType.CHAT
import de.braretix.chat.model.CommonCoreSearchModelType.PERSON
import de.braretix.chat.model.CommonCoreSearchResult
import de.braretix.chat.model.CommonCoreSearchSortType
import de.braretix.chat.model.PageOffset
import de.braretix.chat.model.ProfileId
import org.springframework.data.domain.Page
import org.springframework.data.domain.PageImpl
import org.springframework.stereotype.Service

@Service
class SearchApplicationService(
    private val commonCoreSearchService: CommonCoreSearchService,
    private val chatCoreSearchService: ChatCoreSearchService,
    private val profileService: ProfileService,
    private val chatService: ChatService,
    private val chatLocalizationService: ChatLocalizationService,
    private val chatParticipantService: ChatParticipantService,
) {
    fun suggestChat(
        query: String,
        sortType: CommonCoreSearchSortType,
        page: Int,
        pageSize: Int,
        authContext: AuthorizationContext,
        onlyPersonResults: Boolean,
    ): Page<SearchResultDto<*, *>> {
        // With onlyPersonResults the backend is asked for PERSON hits only, so the CHAT branch in
        // the mapping never runs; otherwise both models are requested.
        val searchModel =
            if (onlyPersonResults) {
                arrayOf(PERSON)
            } else {
                arrayOf(CHAT, PERSON)
            }
        return commonCoreSearchService
            .suggestChat(
                query,
                searchModel,
                sortType,
                authContext.profileId,
                authContext.tenantId,
                PageOffset(page, pageSize),
            ).let { results: Page<CommonCoreSearchResult> ->
                results.toCommonCoreSearchResultDtos(authContext).let { dtos: List<SearchResultDto<*, *>> ->
                    PageImpl(dtos, results.pageable, results.totalElements)
                }
            }
    }

    /**
     * Any person hit whose profile was not loaded throws. Any chat hit that is not a multi-user
     * chat, or has no allowed-actions entry, also throws. A single such hit therefore makes the
     * whole page fail with IllegalStateException.
     */
    private fun Iterable<CommonCoreSearchResult>.toCommonCoreSearchResultDtos(authContext: AuthorizationContext): List<SearchResultDto<*, *>> {
        // The profileId and chatId of a hit may be null; nulls are skipped and duplicates collapse
        // in the set, so each id is fetched only once.
        val profileIds: Set<ProfileId> = mapNotNullTo(mutableSetOf()) { it.profileId }
        val chatIds: Set<ChatId> = mapNotNullTo(mutableSetOf()) { it.chatId }
        val profiles: Map<ProfileId, ProfileDto> = profileService.findByIds(profileIds).mapValues { it.value.toProfileDto() }
        val allowedActions = authContext.toMultiUserChatsAllowedActionsWithoutTemporaryPermissions(chatIds)
        // Only MultiUserChat entities are kept, and they are used only for the icon, so a chat
        // that is not found yields a null icon rather than an error.
        val loadedChats: Map<ChatId, MultiUserChat> =
            chatService
                .findByIds(chatIds)
                .map { it.value }
                .filterIsInstance<MultiUserChat>()
                .associateBy { chat -> chat.id }
        // Maps each found profile to the caller's existing one-on-one chat with that person; when
        // there is no entry, the person DTO receives null.
        val oneOnOneChatIdByChatPartnerIds = chatParticipantService.getOneOnOneChatIdByChatPartnerIds(profileIds, authContext.profileId)
        return map { commonCoreSearchResult: CommonCoreSearchResult ->
            when (commonCoreSearchResult.modelType) {
                PERSON ->
                    commonCoreSearchResult.let {
                        // The profile id is parsed from the hit's canonical id, not taken from the
                        // profileId field used to build the lookup set. The two must match, or the
                        // lookup below throws.
                        val profileId = ProfileId.fromCanonicalId(it.id)
                        val requiredProfile =
                            profiles[profileId] ?: throw IllegalStateException(
                                "Could not load Profile with id $profileId",
                            )
                        it.toProfileSearchResultDto(requiredProfile, oneOnOneChatIdByChatPartnerIds[profileId])
                    }
                CHAT ->
                    commonCoreSearchResult.let {
                        val chatId = ChatId.fromCanonicalId(it.id)
                        // The hit carries the chat type as a string; ChatType.valueOf throws
                        // IllegalArgumentException for a name it does not know.
                        val chatType =
                            checkNotNull(it.chatType) { "ChatType is null for a chat searchResult" }
                                .let(ChatType::valueOf)
                        check(chatType == ChatType.MULTI_USER_CHAT) {
                            "OneOnOne Chats should be filtered by search queries, since oneOnOne chats should be handled as a person (chat partner)"
                        }
                        // The positional arguments are fixed values for every search result. Both
                        // updatedAt and sortDate take the hit's modify date. Chat settings are
                        // built here from the chat id and the caller's profile rather than fetched
                        // through a service.
                        MultiUserChatDto(
                            id = chatId,
                            title = it.name,
                            allowedActions = checkNotNull(allowedActions[chatId]),
                            null,
                            0L,
                            false,
                            false,
                            loadedChats[chatId]?.iconId,
                            updatedAt = it.modifyDate.toInstant(),
                            sortDate = it.modifyDate.toInstant(),
                            chatSettings = ChatSettings(chatId, authContext.profileId).toChatSettingsDto(),
                        ).let { multiUserChatDto ->
                            it.toChatSearchResultDto(multiUserChatDto)
                        }
                    }
            }
        }
    }

    fun searchMessages(
        query: String,
        chatId: ChatId?,
        sortType: ChatCoreSearchSortType,
        page: Int,
        pageSize: Int,
        authContext: AuthorizationContext,
    ): Page<MessageSearchResultDto> =
        chatCoreSearchService
            .searchMessages(
                query = query,
                chatId = chatId,
                searchBy = authContext.profileId,
                offset = PageOffset(page, pageSize),
                sortBy = sortType,
            ).let { results ->
                results.toChatCoreSearchResultDtos(authContext).let { dtos ->
                    PageImpl(dtos, results.pageable, results.totalElements)
                }
            }

    private fun Iterable<ChatCoreSearchResult>.toChatCoreSearchResultDtos(authContext: AuthorizationContext): List<MessageSearchResultDto> {
        // Authors are loaded once per page, keyed by authorId; hits with a null author id add
        // nothing to the lookup set.
        val profiles = profileService.findByIds(mapNotNullTo(mutableSetOf()) { it.authorId })
        val chats =
            mapTo(mutableSetOf()) {
                it.chatId
            }.let<Set<ChatId>, Map<ChatId, Chat>>(chatService::findByIds)
        // Only one-on-one chats need a partner, because their title is derived from the other
        // participant; multi-user chats carry their own title.
        val oneOnOneChatPartnerByChatId =
            chatParticipantService.getDirectChatPartnersForProfile(
                chats.values
                    .filterIsInstanceTo(
                        mutableSetOf<OneOnOneChat>(),
                    ).mapTo(mutableSetOf()) { it.id },
                authContext.profileId,
            )
        // A hit whose chat or author could not be loaded is dropped, so the list can be shorter
        // than the page while totalElements still counts it. For example, 20 hits with one unknown
        // author give 19 items and the backend's total unchanged.
        return mapNotNull { result ->
            val chat = chats[result.chatId]
            val author = profiles[result.authorId]
            if (chat == null || author == null) {
                return@mapNotNull null
            }
            // For a one-on-one chat, the partner passed to localization may be null if no partner
            // was found for that chat id.
            val chatTitle =
                when (chat) {
                    is OneOnOneChat ->
                        chatLocalizationService.localizeOneOnOneChatTitleWithPrefix(
                            oneOnOneChatPartnerByChatId[chat.id],
                            authContext,
                        )
                    is MultiUserChat -> chat.title
                }
            result.toMessageSearchResultDto(chatTitle, author.toProfileDto())
        }
    }
}
