/*
 * adapts plain Kotlin lambdas into Jackson serializers, deserializers and key deserializers, and
 * registers them on a SimpleModule under the class taken from the reified type parameter. The
 * string-mapping variants write and read each value as one JSON string. addDeserializer also
 * registers the same lambda for map keys, so the type reads back both as a value and as a key. The
 * ValueSerializer, ValueDeserializer and KeyDeserializer overloads pass ready-made instances
 * straight through.
 */
package de.braretix.chat.util

import tools.jackson.core.JsonGenerator
import tools.jackson.core.JsonParser
import tools.jackson.databind.DeserializationContext
import tools.jackson.databind.KeyDeserializer
import tools.jackson.databind.SerializationContext
import tools.jackson.databind.ValueDeserializer
import tools.jackson.databind.ValueSerializer
import tools.jackson.databind.module.SimpleModule
import tools.jackson.module.kotlin.KotlinModule

/**
 * applies the optional builder configuration before build; the default lambda leaves every builder
 * setting as it is.
 */
fun buildKotlinModule(init: KotlinModule.Builder.() -> Unit = {}): KotlinModule = KotlinModule.Builder().apply(init).build()

/**
 * noinline is required because the lambda is kept inside the returned serializer object rather
 * than inlined.
 */
inline fun <reified T : Any> SimpleModule.addSerializer(noinline serializer: (T) -> String): SimpleModule {
    return addSerializer(T::class.java, serializer.toJsonSerializer())
}

// registers the function both as value deserializer and as map key deserializer
inline fun <reified T : Any> SimpleModule.addDeserializer(noinline deserializer: (String) -> T): SimpleModule {
    addDeserializer(T::class.java, deserializer.toJsonDeserializer())
    addKeyDeserializer(T::class.java, deserializer.toKeyDeserializer())
    return this
}

inline fun <reified T : Any> SimpleModule.addJsonSerializer(serializer: ValueSerializer<T>): SimpleModule {
    return addSerializer(T::class.java, serializer)
}

inline fun <reified T : Any> SimpleModule.addJsonDeserializer(deserializer: ValueDeserializer<T>): SimpleModule {
    return addDeserializer(T::class.java, deserializer)
}

inline fun <reified T : Any> SimpleModule.addKeyDeserializer(keyDeserializer: KeyDeserializer): SimpleModule {
    return addKeyDeserializer(T::class.java, keyDeserializer)
}

fun <T> ((T) -> String).toJsonSerializer(): ValueSerializer<T> {
    // captured as a local because inside the anonymous object `this` refers to the serializer, not
    // the lambda.
    val fn: (T) -> String = this
    return object : ValueSerializer<T>() {
        override fun serialize(value: T, gen: JsonGenerator, serializers: SerializationContext) {
            gen.writeString(fn(value))
        }
    }
}

fun <T> ((String) -> T).toJsonDeserializer(): ValueDeserializer<T> {
    val fn: (String) -> T = this
    return object : ValueDeserializer<T>() {
        override fun deserialize(p: JsonParser, ctxt: DeserializationContext): T {
            // any exception thrown by the lambda propagates out of deserialize.
            return fn(p.string)
        }
    }
}

fun <T> ((String) -> T).toKeyDeserializer(): KeyDeserializer {
    val fn = this
    return object : KeyDeserializer() {
        /**
         * whatever the lambda returns becomes the map key.
         */
        override fun deserializeKey(key: String, ctxt: DeserializationContext): Any? {
            return fn(key)
        }
    }
}
