/*
 * Gives every AnyId a "type,value" canonical string, used as its text form, plus equality and
 * hashing by value and type.
 */
package de.braretix.chat.model

import java.util.Objects

sealed class AnyId : Id {
  override fun toCanonicalId() = "$type,$value"

  override fun toString() = toCanonicalId()

  override fun equals(other: Any?) = this === other || other is AnyId && value == other.value && type == other.type

  override fun hashCode() = Objects.hash(value, type)
}
