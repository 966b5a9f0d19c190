/*
 * Wraps a person search hit with its loaded profile and an optional chat id, fitting the generic
 * search result contract.
 */
package de.braretix.chat.application.model

import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.CommonCoreSearchResult
import de.braretix.chat.model.SearchType

data class ProfileSearchResultDto(override val id: ProfileId,
                                  override val name: String,
                                  override val source: ProfileDto,
                                  override val highlightedFields: Map<String, List<String>>,
                                  val chatId: ChatId?) : SearchResultDto<ProfileId, ProfileDto> {
    /**
     * Fixed to PERSON by a getter, so it is neither a constructor parameter nor part of equals or
     * copy.
     */
    override val type: SearchType
        get() = SearchType.PERSON

    companion object {
        /**
         * The id comes from the profile, not the hit; name and highlights come from the hit.
         */
        fun CommonCoreSearchResult.toProfileSearchResultDto(profileDto: ProfileDto, chatId: ChatId?) =
            ProfileSearchResultDto(profileDto.id,
                                   this.name,
                                   profileDto,
                                   this.highlightedFields,
                                   chatId)
    }
}
