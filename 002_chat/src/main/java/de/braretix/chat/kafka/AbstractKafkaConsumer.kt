package de.braretix.chat.kafka

import de.braretix.toolbox.concurrent.RepeatingThread
import org.apache.kafka.clients.consumer.Consumer
import org.apache.kafka.clients.consumer.ConsumerRecords
import org.apache.kafka.common.errors.InterruptException
import org.apache.kafka.common.errors.RecordDeserializationException
import org.slf4j.Logger
import java.time.Duration
import java.time.Instant
import java.util.LinkedList
import java.util.Queue
import java.util.concurrent.atomic.AtomicInteger
import jakarta.annotation.PostConstruct
import jakarta.annotation.PreDestroy
import kotlin.math.min
import kotlin.math.pow

/**
 * Polls the subscribed topics on one background thread, commits offsets only after a batch is
 * processed, and backs off by resubscribing after errors.
 */
abstract class AbstractKafkaConsumer<K, V>(private val consumer: Consumer<K, V>, private val topics: Set<String>) {

    private val pollErrorCount = AtomicInteger(0)

    private val processErrorCount = AtomicInteger(0)

    // this variable is set by a different thread and therefore needs to be set volatile
    @Volatile
    private var lastCommit: Instant = Instant.now()

    private var thread: RepeatingThread? = null

    private val timeout = Duration.ofMillis(100)

    private val idleCommitInterval = Duration.ofHours(1)

    private val maxWaitOnErrorInMillis = Duration.ofMinutes(5).toMillis()

    private val waitOnErrorMillisStep = Duration.ofSeconds(1).toMillis()

    /**
     * Calculate the time interval to sleep given an error count.
     *
     * @param errorCount a non negative value counting consecutive errors in the polling loop
     * @return sleep time in milliseconds which depends exponentially on the error count
     * but is restricted by [.maxWaitOnErrorInMillis]
     */
    private fun sleepTime(errorCount: Int): Long {
        // Doubles per consecutive error from a one second step: count 1 gives 2000 ms, count 3
        // gives 8000 ms, and from count 9 (512000 ms) it is capped at 300000 ms.
        return min((waitOnErrorMillisStep * 2.0.pow(errorCount.toDouble())).toLong(), maxWaitOnErrorInMillis)
    }


    private fun onException(e: Throwable?) {
        log.error("error during polling:", e)
    }

    @PostConstruct
    fun start() {
        // A second start would subscribe again and run two threads against one consumer.
        if (thread != null) {
            throw IllegalStateException("thread is already started")
        }
        log.info("Start Kafka Consumer thread " + name)
        subscribe()
        thread = RepeatingThread(name) { pollConsumer() }
                .onException(this::onException)
                // Closing on the polling thread leaves the consumer group at once, so a stopped
                // service does not hold up the group's next rebalance.
                .onFinish { consumer.close() }
    }

    private val name: String
        get() = "KafkaConsumer-" + this.javaClass.simpleName

    @PreDestroy
    fun destroy() {
        if (thread != null) {
            log.info("shutting down thread $name")
            checkNotNull(thread).cancel()
        }
    }

    private fun subscribe() {
        consumer.subscribe(topics)
    }

    internal abstract fun process(records: ConsumerRecords<K, V>, context: KafkaConsumerContext)

    protected abstract val log: Logger

    private fun pollConsumer() {
        // Commits even when no records arrive for an hour, so committed offsets are refreshed on
        // quiet topics.
        if (lastCommit + idleCommitInterval < Instant.now()) {
            log.debug("Idle commit for {}", topics)
            commit()
        }
        // Callbacks are collected per batch and run only after the commit attempt.
        val afterCommitQueue: Queue<Runnable> = LinkedList()
        val records = poll()
        if (records.isEmpty) {
            return
        }
        try {
            process(records, object : KafkaConsumerContext {
                override fun afterCommit(afterCommit: Runnable) {
                    afterCommitQueue.add(afterCommit)
                }
            })
            // Committing after process keeps at-least-once delivery: a failure in process leaves
            // the offsets uncommitted so the batch is read again.
            commit()
            processErrorCount.set(0)
        } catch (e: RuntimeException) {
            afterCommitQueue.clear()
            handleException("Could not process events", e, processErrorCount)
        }
        // Callbacks of a failed batch were discarded, so only committed batches reach them.
        runQueue(afterCommitQueue)
    }

    private fun runQueue(queue: Queue<Runnable>) {
        // Each callback runs separately; one throwing does not stop the rest.
        while (!queue.isEmpty()) {
            val callback = queue.remove()
            try {
                callback.run()
            } catch (e: RuntimeException) {
                log.error("Could not process after commit callback", e)
            }
        }
    }

    private fun poll(): ConsumerRecords<K, V> {
        return try {
            val records = consumer.poll(timeout)
            pollErrorCount.set(0)
            records
        } catch (interrupt: InterruptException) {
            // Returns an empty batch so the loop ends quietly during shutdown.
            log.warn("Received interrupt exception. This is expected when stopping the service.")
            ConsumerRecords.empty()
        } catch (e: RecordDeserializationException) {
            // An unreadable record would come back at every poll and hold up all records after
            // it, so it is logged and skipped.
            log.error("Skipping unreadable record at offset ${e.offset()} of ${e.topicPartition()}", e)
            consumer.seek(e.topicPartition(), e.offset() + 1)
            ConsumerRecords.empty()
        } catch (e: RuntimeException) {
            handleException("Could not poll kafka", e, pollErrorCount)
            ConsumerRecords.empty()
        }
    }

    private fun handleException(msg: String, throwable: Throwable, errorCounter: AtomicInteger) {
        log.error(msg, throwable)
        // Unsubscribing drops the partition assignment, so after resubscribing the consumer
        // resumes from the last committed offsets.
        consumer.unsubscribe()
        try {
            // The counter is incremented first, so the first error waits 2 s, not 1 s.
            Thread.sleep(sleepTime(errorCounter.incrementAndGet()))
        } catch (e: InterruptedException) {
            // Restores the interrupt flag so the repeating thread can still see the shutdown.
            Thread.currentThread().interrupt()
        }
        subscribe()
    }

    private fun commit() {
        // Set before commitSync, so a failing commit still delays the next idle commit.
        lastCommit = Instant.now()
        consumer.commitSync()
    }
}
