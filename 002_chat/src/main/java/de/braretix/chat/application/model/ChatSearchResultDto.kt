/*
 * Represents one chat as a search result whose type is always CHAT. The companion extension builds
 * it by merging a core search hit with a loaded multi-user chat DTO.
 */
package de.braretix.chat.application.model

import de.braretix.chat.model.ChatId
import de.braretix.chat.model.CommonCoreSearchResult
import de.braretix.chat.model.SearchType

data class ChatSearchResultDto(

        override val id: ChatId,

        override val name: String,

        override val source: ChatDto,

        override val highlightedFields: Map<String, List<String>>
) : SearchResultDto<ChatId, ChatDto> {

    override val type: SearchType
        get() {
            return SearchType.CHAT;
        }

    companion object {

        fun CommonCoreSearchResult.toChatSearchResultDto(chatDto: MultiUserChatDto): ChatSearchResultDto {
            // Id and source come from the chat DTO, while name and highlighted fields come from
            // the search hit the extension is called on.
            return ChatSearchResultDto(chatDto.id, this.name, chatDto, this.highlightedFields)
        }
    }
}
