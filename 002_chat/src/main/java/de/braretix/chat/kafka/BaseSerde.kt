/*
 * Base for Kafka serdes where a single object acts as the serde, the serializer and the
 * deserializer at once. Subclasses supply only the byte conversion for non-null values. The public
 * Kafka methods pass a null value straight through as null and rewrap Jackson errors with the
 * target type in the message.
 */
package de.braretix.chat.kafka

import kotlin.reflect.KClass

import org.apache.kafka.common.serialization.Deserializer
import org.apache.kafka.common.serialization.Serde
import org.apache.kafka.common.serialization.Serializer

import tools.jackson.core.JacksonException

abstract class BaseSerde<T : Any>(private val type: KClass<T>) : Serde<T>, Serializer<T>, Deserializer<T> {
    /**
     * A Jackson failure becomes an IllegalStateException; any other exception from the subclass
     * passes through unchanged.
     */
    override fun serialize(topic: String?, data: T?): ByteArray? {
        return try {
            data?.let { serialize(it) }
        } catch (e: JacksonException) {
            throw IllegalStateException("Failed to serialize $type", e)
        }
    }

    protected abstract fun serialize(data: T): ByteArray

    /**
     * A Jackson failure here becomes an IllegalArgumentException instead, so callers can tell read
     * errors from write errors by type.
     */
    override fun deserialize(topic: String?, data: ByteArray?): T? {
        return try {
            data?.let { deserialize(it) }
        } catch (e: JacksonException) {
            throw IllegalArgumentException("Failed to deserialize data to $type", e)
        }
    }

    protected abstract fun deserialize(data: ByteArray): T?

    override fun deserializer(): Deserializer<T> {
        return this
    }

    override fun serializer(): Serializer<T> {
        return this
    }

    /**
     * Kafka configs and the isKey flag are ignored, so a subclass behaves the same for keys and
     * values.
     */
    override fun configure(configs: MutableMap<String, *>?, isKey: Boolean) {}

    override fun close() {}
}
