/*
 * Exposes a chat's participants to callers, checking the caller's rights through
 * AuthorizationContext before delegating to ChatParticipantService. Reads and replaces both return
 * the full participant set afterwards, so clients always get the resulting state. That set is
 * built by findParticipantsForChatId, which loads participant records and then batch-loads the
 * profiles and user groups they point to before turning each into a typed DTO.
 */
package de.braretix.chat.application

import de.braretix.chat.application.model.ParticipantDto
import de.braretix.chat.application.model.ProfileDto.Companion.toProfileDto
import de.braretix.chat.application.model.ProfileParticipantDto.Companion.toProfileParticipantDto
import de.braretix.chat.application.model.UserGroupDto.Companion.toUserGroupDto
import de.braretix.chat.application.model.UserGroupParticipantDto.Companion.toUserGroupParticipantDto
import de.braretix.chat.authorization.AuthorizationContext
import de.braretix.chat.business.ChatParticipantService
import de.braretix.chat.business.ProfileService
import de.braretix.chat.business.UserGroupService
import de.braretix.chat.exception.NotAllowedException
import de.braretix.chat.exception.ValidationException
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ParticipantId
import de.braretix.chat.model.PermissionType
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.UserGroupId
import de.braretix.chat.util.filterIsInstanceToSet
import de.braretix.chat.util.mapToSet

import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class ChatParticipantApplicationService(
  private val chatParticipantService: ChatParticipantService,
  private val profileService: ProfileService,
  private val userGroupService: UserGroupService
) {
  @Transactional
  @Throws(ValidationException::class, NotAllowedException::class)
  fun getParticipants(chatId: ChatId, authContext: AuthorizationContext): Set<ParticipantDto> {
    authContext.checkReadChat(chatId)
    return findParticipantsForChatId(chatId)
  }

  @Transactional
  @Throws(ValidationException::class, NotAllowedException::class)
  fun setParticipants(
    chatId: ChatId,
    newParticipants: Map<ParticipantId, PermissionType>,
    authContext: AuthorizationContext
  ): Set<ParticipantDto> {
    // Replacing participants needs manage or temporary-manage rights, and the caller's profile id
    // is handed on as the acting profile.
    authContext.checkManageOrTempManageChat(chatId)
    chatParticipantService.setParticipants(
      chatId,
      newParticipants,
      authContext.profileId
    )
    // The set is re-read after the write rather than built from newParticipants, so it shows what
    // the service actually stored.
    return findParticipantsForChatId(chatId)
  }

  fun leaveChat(chatId: ChatId, authContext: AuthorizationContext) {
    // Leaving only needs read access, and it always removes the caller's own profile, never
    // another participant.
    authContext.checkReadChat(chatId)
    chatParticipantService.leaveChat(chatId, authContext.profileId)
  }

  private fun findParticipantsForChatId(chatId: ChatId): Set<ParticipantDto> {
    // associateBy keys each record by participant id; if two records share an id, the later one
    // wins.
    val participants = chatParticipantService
      .findByChatId(chatId)
      .associateBy { it.participantId }
    // Ids are split by kind so profiles and groups are each fetched in one batch call instead of
    // one lookup per participant.
    val profileIds = participants.keys.filterIsInstanceToSet<ProfileId>()
    val groupIds = participants.keys.filterIsInstanceToSet<UserGroupId>()
    val profilesById = profileService.findByIds(profileIds)
    val userGroupsById = userGroupService.findByIds(groupIds)
    return participants
      .mapToSet { (participantId, participant) ->
        when (participantId) {
          is ProfileId -> checkNotNull(profilesById[participantId]).toProfileDto()
            .toProfileParticipantDto(participant)
          is UserGroupId -> checkNotNull(userGroupsById[participantId]).toUserGroupDto()
            .toUserGroupParticipantDto(participant)
        }
      }
  }
}
