/*
 * Keeps two Solr cores, "common" and "chat", in step with the chat database. Kafka listeners
 * receive batches of ids and load the matching chats, messages, participants and profiles from the
 * services. For each id that no longer loads, the listeners delete its document, and they then add
 * freshly built documents. Every add or delete tries one batch call first and falls back to one
 * call per document, counting successes and failures in per-core gauges. A full reindex clears the
 * cores and writes every id back to the Kafka topics through the producers; the chat-core part
 * runs on a background thread, and a new run is skipped while one is still alive.
 */
package de.braretix.chat.search

import tools.jackson.module.kotlin.readValue
import com.google.common.annotations.VisibleForTesting
import de.braretix.chat.business.ChatMessageService
import de.braretix.chat.business.ChatParticipantService
import de.braretix.chat.business.ChatService
import de.braretix.chat.business.ProfileService
import de.braretix.chat.business.model.Chat
import de.braretix.chat.business.model.ChatMessageAttachment.Companion.isAudio
import de.braretix.chat.business.model.ChatMessageAttachment.Companion.isImage
import de.braretix.chat.business.model.ChatMessageAttachment.Companion.isVideo
import de.braretix.chat.business.model.ChatParticipant
import de.braretix.chat.business.model.MultiUserChat
import de.braretix.chat.business.model.OneOnOneChat
import de.braretix.chat.business.model.Profile
import de.braretix.chat.business.model.UserMessage
import de.braretix.chat.business.model.UserMessage.Companion.getMessageWithTranslatedMentions
import de.braretix.chat.kafka.KafkaObjectMapper
import de.braretix.chat.kafka.search.ChatCoreSearchUpdateIndexProducer
import de.braretix.chat.kafka.search.CommonCoreSearchUpdateIndexProducer
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ChatType.Companion.getType
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.SearchId
import de.braretix.chat.util.chunked
import de.braretix.chat.util.filterAndLogDeserializationErrors
import io.micrometer.core.instrument.Gauge
import io.micrometer.core.instrument.MeterRegistry
import java.io.IOException
import java.time.Instant
import java.util.Date
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import org.apache.kafka.clients.consumer.ConsumerRecord
import org.apache.kafka.clients.consumer.ConsumerRecords
import org.apache.solr.client.solrj.SolrClient
import org.apache.solr.client.solrj.SolrServerException
import org.apache.solr.client.solrj.util.ClientUtils
import org.apache.solr.common.SolrInputDocument
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.kafka.annotation.KafkaListener
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class SolrIndexService(
  @Qualifier("commonCoreLeaderSolrClient")
  private val commonCoreLeaderSolrClient: SolrClient,

  @Qualifier("chatCoreLeaderSolrClient")
  private val chatCoreLeaderSolrClient: SolrClient,

  private val chatService: ChatService,
  private val chatParticipantService: ChatParticipantService,
  private val chatMessageService: ChatMessageService,
  private val profileService: ProfileService,
  private val commonCoreSearchUpdateIndexProducer: CommonCoreSearchUpdateIndexProducer,
  private val chatCoreSearchUpdateIndexProducer: ChatCoreSearchUpdateIndexProducer,
  meterRegistry: MeterRegistry
) {

  /**
   * Pairs a core name with its client and two counters that are published as gauges. The gauge
   * names contain the core name, so each core name should be built once per registry. The
   * description holds the time the core object was created, so counts are read as "since startup".
   */
  class SolrCore(val coreName: String, val client: SolrClient, meterRegistry: MeterRegistry) {
    /**
     * Deletes by id add to this counter as well as adds, so it counts every document write that
     * succeeded.
     */
    val successfulIndexedDocumentCount = AtomicLong()
    val failedIndexedDocumentCount = AtomicLong()

    init {
      Gauge.builder("just.chat-service.search.index.$coreName.successfulIndexedDocuments") {
        successfulIndexedDocumentCount.get()
      }.description("Count of successfully indexed documents since ${Instant.now()}").baseUnit("Document")
        .register(meterRegistry)
      Gauge.builder("just.chat-service.search.index.$coreName.failedIndexedDocuments") {
        failedIndexedDocumentCount.get()
      }.description("Count of failed indexed documents since ${Instant.now()}").baseUnit("Document")
        .register(meterRegistry)
    }
  }

  @VisibleForTesting
  internal val commonSolrCore = SolrCore("common", commonCoreLeaderSolrClient, meterRegistry)

  @VisibleForTesting
  internal val chatSolrCore = SolrCore("chat", chatCoreLeaderSolrClient, meterRegistry)

  /**
   * Set by reindexChatCore and read by isReindexingChatCore; null until the first chat-core
   * reindex starts.
   */
  private var chatCoreReindexThread: Thread? = null

  @Transactional(readOnly = true)
  fun reindexAll() {
    // Removes every common-core document tagged with this app before the refill. The chat core is
    // cleared separately inside reindexChatCore.
    commonCoreLeaderSolrClient.deleteByQuery("just_app_id:$CHAT_APP_ID")
    reindexChatsInCommonCore()
    reindexChatCore()
  }

  // The id stream is read from the database while it is consumed, so the transaction spans the run.
  @Transactional(readOnly = true)
  fun reindexChatsInCommonCore() {
    log.info("Start reindexing chats in common core...")
    // The ids are sent in chunks of 1000 to the producer; the documents are only built later, when
    // onIndexCommonCore consumes them. With 2500 chats the log shows 1000, 2000 and 2500.
    commonCoreLeaderSolrClient.deleteByQuery("type:CHAT")
    log.info("Deleted all Solr documents of type CHAT in solr common core.")
    var chatCount = 0
    chatService
      .streamAllIds()
      .chunked(1000)
      .forEach {
        commonCoreSearchUpdateIndexProducer.fullIndex(it.toSet())
        chatCount += it.size
        log.info("Wrote {} chat items to index-kafka-topic for solr common core...", chatCount)
      }
    log.info("Filling common core index kafka topic finished...")
  }

  fun reindexChatCore() {
    // The reindex runs on its own thread, so this method returns before the deletion is done.
    // Because of that, the read-only transaction of reindexAll does not cover that work.
    if (isReindexingChatCore()) {
      log.info("Skip reindexing chat core, since a reindexing process is still alive...")
      return
    }

    chatCoreReindexThread =
        thread {
      log.info("Start reindexing chat core...")
      // Everything in the chat core is deleted before any ids are queued, so chat-core searches
      // return nothing until the consumers catch up.
      chatCoreLeaderSolrClient.deleteByQuery("*:*")
      log.info("All Solr documents in chat core deleted. Start to fill the index kafka topic...")
      chatCoreSearchUpdateIndexProducer.reindexChatCore()
      log.info("Filling chat core index kafka topic finished...")
      log.info("Reindexing chat core action done. All reindexing task was written to solr index kafka topic...")
    }
  }

  @KafkaListener(
    id = "commonCoreSearchUpdateIndexConsumer",
    containerFactory = "commonCoreSearchUpdateIndexConsumerFactory",
    topics = [CommonCoreSearchUpdateIndexProducer.TOPIC],
    idIsGroup = false
  )
  /**
   * Only the record key is used, parsed as a chat id, and the value is ignored. Keys that fail to
   * parse are dropped, and the rest of the poll is indexed in one call.
   */
  internal fun onIndexCommonCore(records: ConsumerRecords<String, String>) {
    records.filterAndLogDeserializationErrors()
      .mapNotNull { getChatId(it) }
      .let { indexChatInCommonCore(it) }
  }

  @KafkaListener(
    id = "chatCoreSearchUpdateIndexConsumer",
    containerFactory = "chatCoreSearchUpdateIndexConsumerFactory",
    topics = [ChatCoreSearchUpdateIndexProducer.TOPIC],
    idIsGroup = false
  )
  /**
   * Each record value is a JSON list of search ids. One record can therefore carry several chat
   * and message ids, and all records of a poll are flattened into one call.
   */
  internal fun onIndexChatCore(records: ConsumerRecords<String, String>) {
    records.filterAndLogDeserializationErrors()
      .mapNotNull { toSearchIds(it) }
      .flatten()
      .let { indexChatCore(it) }
  }

  /**
   * Any requested id that does not come back from loadChats becomes a delete. This covers chats
   * that are gone and one-on-one chats without messages. Example: for [A, B, C], where B is
   * missing and C is a one-on-one chat with no lastMessageId, B and C are deleted and only A is
   * added. Deletes run before adds.
   */
  fun indexChatInCommonCore(chatIdsToIndex: List<ChatId>) {
    if (chatIdsToIndex.isEmpty()) {
      return
    }
    val chats = chatIdsToIndex.toSet().let { loadChats(it) }
    val chatParticipants = chatParticipantService.findByChatIds(chats.keys)
    val chatPartners = loadOneOnOneChatPartners(chats, chatParticipants)

    val idsToDelete = chatIdsToIndex - chats.keys
    commonSolrCore.let { deleteSolrDocuments(it, idsToDelete.map(ChatId::toCanonicalId)) }

    commonSolrCore.let {
      addSolrDocuments(
        it,
        chats.values.map {
            toCommonCoreSolrDocument(it, chatPartners[it.id], chatParticipants.getOrDefault(it.id, emptyList()))
          }
      )
    }
  }

  /**
   * Ids that are neither chat ids nor chat message ids are ignored. Unlike the common core, chats
   * are loaded here without the last-message filter, so a one-on-one chat without messages is
   * indexed with has_messages false.
   */
  fun indexChatCore(searchIds: List<SearchId>) {
    if (searchIds.isEmpty()) {
      return
    }
    val chatIds = searchIds.filterIsInstance<ChatId>().toSet()
    val chatMessageIds = searchIds.filterIsInstance<ChatMessageId>().toSet()

    val chats = chatService.findByIds(chatIds)
    val chatParticipants = chatParticipantService.findByChatIds(chats.keys)
    val chatPartners = loadOneOnOneChatPartners(chats, chatParticipants)
    val chatIdsToDelete = chatIds - chats.keys

    val userMessages = loadUserMessages(chatMessageIds)
    // Messages that are not user messages are dropped by loadUserMessages, so their documents are
    // deleted just like missing ones.
    val messageIdsToDelete = chatMessageIds - userMessages.keys

    val chatSolrInputDocs = chats.values.map {
        toChatCoreSolrDocument(it, chatPartners[it.id], chatParticipants.getOrDefault(it.id, emptyList())) }
    val messageSolrInputDocs = toSolrInputDocuments(userMessages.values)

    // Removes the documents of removed chats and messages by id. The query delete below then also
    // removes every message document whose chat_id points to a removed chat.
    deleteSolrDocuments(
      chatSolrCore,
      (chatIdsToDelete.map { it.toCanonicalId() } + messageIdsToDelete.map { it.toCanonicalId() })
    )

    chatIdsToDelete.let {
      deleteByChatIds(chatSolrCore, it)
    }

    // Runs after both deletes, in a single batch of chat and message documents.
    addSolrDocuments(
      chatSolrCore,
      (chatSolrInputDocs + messageSolrInputDocs)
    )

    // The deleted count covers only chat ids, not message ids or the documents removed by query.
    log.debug(
      "Index Summary: \n" +
          "Indexed documents: ${chatSolrInputDocs.size + messageSolrInputDocs.size}\n" +
          "Chats documents: ${chatSolrInputDocs.size}\n" +
          "messages documents: ${messageSolrInputDocs.size}\n" +
          "deleted documents: ${chatIdsToDelete.size}"
    )
  }

  private fun toSolrInputDocuments(userMessages: Iterable<UserMessage>) =
    userMessages.map { toChatCoreSolrDocument(it) }

  /**
   * Keeps only the entries whose value is a UserMessage, keyed by their message id.
   */
  private fun loadUserMessages(chatMessageIds: Set<ChatMessageId>) =
    chatMessageService.findByIds(chatMessageIds)
      .mapNotNull { entry ->
        (entry.value as? UserMessage)?.let { entry.key to it }
      }
      .toMap()

  // one-on-one chats without any message are not indexed
  private fun loadChats(chatIds: Set<ChatId>) = chatService
    .findByIds(chatIds)
    .filter { (_, chat) -> chat !is OneOnOneChat || chat.lastMessageId != null }

  /**
   * Looks up all partner profiles for every one-on-one chat in a single profile query. Participant
   * ids that are not profile ids, and profiles that are not found, are left out. Multi-user chats
   * get no entry, so callers pass null for them.
   */
  private fun loadOneOnOneChatPartners(
    chats: Map<ChatId, Chat>,
    chatParticipants: Map<ChatId, List<ChatParticipant>>
  ): Map<ChatId, List<Profile>> {
    val oneOnOneChatIds = chats.values.filterIsInstance<OneOnOneChat>().map { it.id }.toSet()
    val oneOnOneChatPartnerIds = oneOnOneChatIds
      .mapNotNull { chatParticipants[it] }
      .flatten()
      .map { it.participantId }
      .filterIsInstance<ProfileId>()
      .toSet()
    val profilesById = profileService.findByIds(oneOnOneChatPartnerIds)
    return oneOnOneChatIds.associateWith { chatId ->
      chatParticipants
        .getOrDefault(chatId, emptyList())
        .mapNotNull {
          profilesById[it.participantId]
        }
    }
  }

  /**
   * A batch that fails with a SolrServerException not caused by I/O is retried one document at a
   * time, so one bad document does not drop the whole batch. Other exception types are not caught
   * here.
   */
  private fun addSolrDocuments(core: SolrCore, documents: List<SolrInputDocument>) {
    if (documents.isEmpty()) {
      return
    }
    try {
      core.client.add(documents)

      // The counter is raised only after the batch call returns without an exception.
      core.successfulIndexedDocumentCount.addAndGet(documents.size.toLong())
    } catch (e: SolrServerException) {
      if (e.cause is IOException) {
        // propagate I/O errors to the caller
        throw e
      }
      log.warn("Batch adding of ${documents.size} documents for solr core ${core.coreName} failed. " +
              "Try to add documents individually.", e)

      addSolrDocumentsIndividually(core, documents)
    }
  }

  /**
   * Each failure is logged with the document's id field and counted. An I/O failure stops the
   * loop, but documents added before it stay in the index.
   */
  private fun addSolrDocumentsIndividually(core: SolrCore, documents: List<SolrInputDocument>) {
    documents.forEach {
      try {
        core.client.add(it)

        core.successfulIndexedDocumentCount.incrementAndGet()
      } catch (e: SolrServerException) {
        if (e.cause is IOException) {
          // propagate I/O errors to the caller
          throw e
        }
        val idField = it.get("id")

        log.error("Failed to index solr document for ${idField?.value} in solr core ${core.coreName}", e)
        core.failedIndexedDocumentCount.incrementAndGet()
      }
    }
  }

  /**
   * Follows the same batch-then-individual pattern as addSolrDocuments, and successful deletes
   * raise the success counter.
   */
  private fun deleteSolrDocuments(core: SolrCore, ids: List<String>) {
    if (ids.isEmpty()) {
      return
    }
    try {
      core.client.deleteById(ids)
      core.successfulIndexedDocumentCount.addAndGet(ids.size.toLong())
    } catch (e: SolrServerException) {
      if (e.cause is IOException) {
        // propagate I/O errors to the caller
        throw e
      }
      log.warn("Batch deletion of ${ids.size} documents for solr core ${core.coreName} failed. " +
          "Try to delete documents individually.", e)
      deleteSolrDocumentsIndividually(core, ids)
    }
  }

  private fun deleteByChatIds(core: SolrCore, chatIds: Set<ChatId>) {
    if (chatIds.isEmpty()) {
      return
    }

    // Twenty ids per query keep the OR clause bounded; 45 chat ids give three queries with 20, 20
    // and 5 clauses. Each id is escaped before it is placed in the query.
    chatIds
      .map { it.toCanonicalId() }
      .chunked(20).forEach { ids ->
        try {
          log.info("Delete from ${core.coreName} core by chat_id = $ids")
          core.client.deleteByQuery(ids.joinToString(separator = " OR ") { "chat_id:(${ClientUtils.escapeQueryChars(it)})" })
        } catch (e: SolrServerException) {
          if (e.cause is IOException) {
            // propagate I/O errors to the caller
            throw e
          }
          // A failed chunk is neither retried nor counted, and the remaining chunks still run.
          log.warn("Failed to delete by chatIds = $ids for for solr core ${core.coreName}. " +
              "Deletion will be skipped!", e)
        }
      }
  }

  /**
   * An I/O failure stops the loop; ids deleted before it stay deleted.
   */
  private fun deleteSolrDocumentsIndividually(core: SolrCore, ids: List<String>) {
    ids.forEach {
      try {
        core.client.deleteById(it)
        core.successfulIndexedDocumentCount.incrementAndGet()
      } catch (e: SolrServerException) {
        if (e.cause is IOException) {
          // propagate I/O errors to the caller
          throw e
        }
        log.error("Failed to delete solr document $it from solr core ${core.coreName}", e)
        core.failedIndexedDocumentCount.incrementAndGet()
      }
    }
  }

  /**
   * Returns false when no chat-core reindex has been started yet.
   */
  private fun isReindexingChatCore() = chatCoreReindexThread?.isAlive ?: false

  private fun getChatId(record: ConsumerRecord<String, String>): ChatId? {
    return try {
      // Any Throwable from parsing yields null, which mapNotNull in onIndexCommonCore then drops.
      ChatId.fromCanonicalId(record.key())
    } catch (e: Throwable) {
      log.warn("Failed to parse record[key=${record.key()}, value=${record.value()}] to chat id. " +
          "We will skip this record.", e)
      null
    }
  }

  private fun toSearchIds(record: ConsumerRecord<String, String>): List<SearchId> {
    return try {
      // An unreadable value yields an empty list, so it adds nothing after flatten.
      KafkaObjectMapper.readValue<List<SearchId>>(record.value())
    }
    catch (e: Throwable) {
      log.warn("Failed to parse record[key=${record.key()}, value=${record.value()}] to search id. " +
          "We will skip this record.", e)
      listOf()
    }
  }

  companion object {
    private val log: Logger = LoggerFactory.getLogger(SolrIndexService::class.java)

    /**
     * Written into just_app_id on each common-core document, which is what reindexAll deletes by.
     */
    private const val CHAT_APP_ID = "CHAT"

    /**
     * chat_id is set to the chat's own id, so deleteByChatIds removes the chat document together
     * with its messages. Participants are stored as role strings.
     */
    private fun toChatCoreSolrDocument(
      chat: Chat,
      oneOnOneChatPartners: List<Profile>?,
      chatParticipants: List<ChatParticipant>
    ): SolrInputDocument {
      return SolrInputDocument().apply {
        setField("id", chat.id.toCanonicalId())
        setField("chat_id", chat.id.toCanonicalId())
        setField("type", "CHAT")
        setField("title", getTitle(chat, oneOnOneChatPartners))
        setField("chat_type", chat.getType().name)
        setField("create_date", Date.from(chat.createdAt))
        setField("modify_date", Date.from(chat.updatedAt))
        setField("has_messages", chat.lastMessageId != null)
        setField("participants", chatParticipants.map { it.participantId }.map { it.toRole() }.map { it.toString() })
      }
    }

    /**
     * name and name_sort get the same title, and the participants' roles decide visible_for_roles.
     * publication_date holds the creation time and modify_date the update time.
     */
    private fun toCommonCoreSolrDocument(
      chat: Chat,
      oneOnOneChatPartners: List<Profile>?,
      chatParticipants: List<ChatParticipant>
    ): SolrInputDocument {
      val title = getTitle(chat, oneOnOneChatPartners)

      return SolrInputDocument().apply {
        setField("id", chat.id.toCanonicalId())
        setField("name", title)
        setField("name_sort", title)
        setField("type", "CHAT")
        setField("chat_type", chat.getType().name)
        setField("modify_date", Date.from(chat.updatedAt))
        setField("publication_date", Date.from(chat.createdAt))
        setField("just_app_id", CHAT_APP_ID)
        setField("tenant_id", chat.tenantId.toCanonicalId())
        setField(
          "visible_for_roles",
          chatParticipants.map { it.participantId }.map { it.toRole() }.map { it.toString() }
        )
      }
    }

    /**
     * Multi-user chats use their stored title. One-on-one chats join the partners' full names in
     * sorted order with the default ", " separator, so "Y" and "X" give "X, Y". A null partner
     * list gives an empty title.
     */
    private fun getTitle(
      chat: Chat,
      oneOnOneChatPartners: List<Profile>?
    ) =
      when (chat) {
        is MultiUserChat -> chat.title
        is OneOnOneChat -> {
          (oneOnOneChatPartners ?: emptyList())
            .sortedBy { it.fullName }
            .joinToString { it.fullName }
        }
      }

    /**
     * Mentions are translated before indexing. Only attachments that are not image, video or audio
     * contribute a file name.
     */
    private fun toChatCoreSolrDocument(userMessage: UserMessage): SolrInputDocument {
      return SolrInputDocument().apply {
        setField("id", userMessage.id.toCanonicalId())
        setField("type", "MESSAGE")
        setField("chat_id", userMessage.chatId.toCanonicalId())
        setField("message", userMessage.getMessageWithTranslatedMentions())
        setField(
          "attachments",
          userMessage.attachments
            .filter { !it.isImage() && !it.isVideo() && !it.isAudio() }
            .map { it.fileName }
        )
        setField("author_id", userMessage.author.toCanonicalId())
        setField("create_date", Date.from(userMessage.createdAt))
        setField("modify_date", Date.from(userMessage.updatedAt))
      }
    }
  }
}
