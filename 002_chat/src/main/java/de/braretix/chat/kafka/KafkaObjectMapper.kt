/*
 * Builds one shared Jackson JsonMapper for Kafka payloads. It writes five chat identifier types as
 * JSON strings and reads them back, both as field values and as map keys. ProfileId passes through
 * its wrapped value as text, and the other four types pass through their own toCanonicalId and
 * fromCanonicalId. For each type, the serializer, the value deserializer and the key deserializer
 * must agree on the same string form, or a round trip breaks.
 */
package de.braretix.chat.kafka

import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.SearchId
import de.braretix.chat.model.TenantId
import de.braretix.chat.model.UserGroupId
import de.braretix.chat.util.toKeyDeserializer
import tools.jackson.core.JsonGenerator
import tools.jackson.core.JsonParser
import tools.jackson.databind.DeserializationContext
import tools.jackson.databind.DeserializationFeature
import tools.jackson.databind.ObjectMapper
import tools.jackson.databind.SerializationContext
import tools.jackson.databind.ValueDeserializer
import tools.jackson.databind.ValueSerializer
import tools.jackson.databind.json.JsonMapper
import tools.jackson.databind.module.SimpleModule

/**
 * Turning off FAIL_ON_UNKNOWN_PROPERTIES lets reads succeed when a message carries fields that its
 * target class does not declare; those fields are dropped.
 */
val KafkaObjectMapper: ObjectMapper =
  JsonMapper
    .builder()
    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    .addModule(
      SimpleModule().apply {
        addSerializer(
          ProfileId::class.java,
          object : ValueSerializer<ProfileId>() {
            override fun serialize(
              value: ProfileId,
              gen: JsonGenerator,
              serializers: SerializationContext,
            ) {
              // The wrapped value is written as text through toString, so a profile with value 42
              // appears as "42" rather than as the JSON number 42.
              gen.writeString(value.value.toString())
            }
          },
        )
        addDeserializer(
          ProfileId::class.java,
          object : ValueDeserializer<ProfileId>() {
            // The token text is parsed with toLong, so text such as "abc" throws
            // NumberFormatException and the read fails.
            override fun deserialize(p: JsonParser, ctxt: DeserializationContext): ProfileId =
              ProfileId(p.string.toLong())
          },
        )
        // JSON object keys are always strings, so maps keyed by ProfileId need this separate key
        // deserializer, which uses the same toLong parsing as the value deserializer.
        addKeyDeserializer(
          ProfileId::class.java,
          { it: String -> ProfileId(it.toLong()) }.toKeyDeserializer(),
        )

        addSerializer(
          UserGroupId::class.java,
          object : ValueSerializer<UserGroupId>() {
            override fun serialize(value: UserGroupId, gen: JsonGenerator, serializers: SerializationContext) {
              // The string form comes from UserGroupId itself, so toCanonicalId and
              // fromCanonicalId must stay exact inverses for messages to round-trip.
              gen.writeString(value.toCanonicalId())
            }
          },
        )
        addDeserializer(
          UserGroupId::class.java,
          object : ValueDeserializer<UserGroupId>() {
            override fun deserialize(p: JsonParser, ctxt: DeserializationContext): UserGroupId =
              UserGroupId.fromCanonicalId(p.string)
          },
        )
        addKeyDeserializer(
          UserGroupId::class.java,
          { it: String -> UserGroupId.fromCanonicalId(it) }.toKeyDeserializer(),
        )

        addSerializer(
          TenantId::class.java,
          object : ValueSerializer<TenantId>() {
            override fun serialize(value: TenantId, gen: JsonGenerator, serializers: SerializationContext) {
              gen.writeString(value.toCanonicalId())
            }
          },
        )
        addDeserializer(
          TenantId::class.java,
          object : ValueDeserializer<TenantId>() {
            override fun deserialize(p: JsonParser, ctxt: DeserializationContext): TenantId =
              TenantId.fromCanonicalId(p.string)
          },
        )
        // Map keys of type TenantId are parsed with the same fromCanonicalId as TenantId field
        // values.
        addKeyDeserializer(TenantId::class.java, { it: String -> TenantId.fromCanonicalId(it) }.toKeyDeserializer())

        addSerializer(
          ChatMessageId::class.java,
          object : ValueSerializer<ChatMessageId>() {
            override fun serialize(
              value: ChatMessageId,
              gen: JsonGenerator,
              serializers: SerializationContext,
            ) {
              gen.writeString(value.toCanonicalId())
            }
          },
        )
        addDeserializer(
          ChatMessageId::class.java,
          object : ValueDeserializer<ChatMessageId>() {
            // Any exception thrown by fromCanonicalId on malformed text ends the read of the whole
            // message.
            override fun deserialize(p: JsonParser, ctxt: DeserializationContext): ChatMessageId =
              ChatMessageId.fromCanonicalId(p.string)
          },
        )
        addKeyDeserializer(
          ChatMessageId::class.java,
          { it: String -> ChatMessageId.fromCanonicalId(it) }.toKeyDeserializer(),
        )
        addSerializer(
          SearchId::class.java,
          object : ValueSerializer<SearchId>() {
            override fun serialize(value: SearchId, gen: JsonGenerator, serializers: SerializationContext) {
              gen.writeString(value.toCanonicalId())
            }
          },
        )
        addDeserializer(
          SearchId::class.java,
          object : ValueDeserializer<SearchId>() {
            override fun deserialize(p: JsonParser, ctxt: DeserializationContext): SearchId =
              SearchId.fromCanonicalId(p.string)
          },
        )
        // SearchId follows the same string form for keys as for values, so maps keyed by SearchId
        // read back the identifiers that were written.
        addKeyDeserializer(
          SearchId::class.java,
          { it: String -> SearchId.fromCanonicalId(it) }.toKeyDeserializer(),
        )
      },
    ).build()
