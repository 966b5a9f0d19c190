package de.braretix.chat.business

import de.braretix.chat.business.model.event.ChatParticipantsChangedEvent
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.PermissionAction
import de.braretix.chat.model.PermissionType
import de.braretix.chat.model.TenantId
import de.braretix.chat.persistence.ChatDeletionRepository
import de.braretix.chat.persistence.ChatParticipantRepository
import de.braretix.chat.persistence.ChatRepository
import de.braretix.chat.persistence.model.DbChatParticipant.Companion.toChatParticipant
import de.braretix.permission.client.kafka.MultiRoleAssignmentKafkaProducer
import de.braretix.permission.client.kafka.PermissionItemKafkaProducer
import de.braretix.permission.client.model.Role
import java.time.Duration
import java.util.concurrent.Future
import org.apache.kafka.clients.producer.RecordMetadata
import org.slf4j.LoggerFactory
import org.springframework.context.event.EventListener
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

/**
 * Publishes the chats as items of the permission service: each chat is an item below its tenant,
 * its drive assets an item below the chat, and the participants hold the actions of their
 * permission type on the chat (READER: READ; WRITER: READ, WRITE; MANAGER: READ, WRITE, MANAGE).
 */
@Service
class PermissionService(
    private val permissionItemKafkaProducer: PermissionItemKafkaProducer,
    private val multiRoleAssignmentKafkaProducer: MultiRoleAssignmentKafkaProducer,
    private val chatRepository: ChatRepository,
    private val chatParticipantRepository: ChatParticipantRepository,
    private val chatDeletionRepository: ChatDeletionRepository,
) {

    fun addPermissionItemForNewChat(chatId: ChatId, tenantId: TenantId) {
        publishChat(chatId, tenantId)
    }

    /**
     * Removing the items removes the role assignments on them too.
     */
    fun removePermissionsForDeletedChat(chatId: ChatId) {
        permissionItemKafkaProducer.removeItem(chatId.toAssetPermissionId())
        permissionItemKafkaProducer.removeItem(chatId.toPermissionItemId())
    }

    /**
     * Publishes the items and role assignments of all chats again, but for the chats marked for
     * deletion, whose items were removed. The returned function blocks until the permission
     * service has consumed all of them.
     */
    @Transactional(readOnly = true)
    fun republishPermissions(): () -> Unit {
        val sent = ArrayList<Future<RecordMetadata>>()
        val deletedChatIds = chatDeletionRepository.findAll().mapTo(HashSet()) { it.chatId }
        chatRepository.streamAll().use { chats ->
            chats.filter { it.id !in deletedChatIds }.forEach { sent += publishChat(ChatId(it.id), TenantId(it.tenantId)) }
        }
        LOG.info("Republished permissions of {} records", sent.size)
        return { multiRoleAssignmentKafkaProducer.awaitConsumed(sent, REPUBLISH_TIMEOUT) }
    }

    /**
     * The role assignments follow the participants. A restored chat gets its items back first. A
     * new chat is published by [addPermissionItemForNewChat].
     */
    @EventListener
    @Transactional(readOnly = true)
    fun onChatParticipantsChanged(event: ChatParticipantsChangedEvent) {
        if (event.isNewChat) {
            return
        }
        chatRepository.findById(event.chatId.value).ifPresent { chat ->
            publishChat(ChatId(chat.id), TenantId(chat.tenantId))
        }
    }

    private fun publishChat(chatId: ChatId, tenantId: TenantId): List<Future<RecordMetadata>> {
        val itemId = chatId.toPermissionItemId()
        val holdersByAction = PermissionAction.entries.associate { it.actionName to LinkedHashSet<Role>() }
        chatParticipantRepository.findByChatId(chatId.value).map { it.toChatParticipant() }.forEach { participant ->
            participant.permissionType.actions().forEach { action ->
                holdersByAction.getValue(action.actionName) += participant.participantId.toRole()
            }
        }
        return listOf(
            permissionItemKafkaProducer.publishItem(itemId, tenantId.toPermissionItemId()),
            permissionItemKafkaProducer.publishItem(chatId.toAssetPermissionId(), itemId),
            multiRoleAssignmentKafkaProducer.publishRoleAssignments(itemId, holdersByAction),
        )
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(PermissionService::class.java)

        private val REPUBLISH_TIMEOUT: Duration = Duration.ofHours(1)

        private fun PermissionType.actions(): Set<PermissionAction> = when (this) {
            PermissionType.READER -> setOf(PermissionAction.READ)
            PermissionType.WRITER -> setOf(PermissionAction.READ, PermissionAction.WRITE)
            PermissionType.MANAGER -> setOf(PermissionAction.READ, PermissionAction.WRITE, PermissionAction.MANAGE)
        }
    }
}
