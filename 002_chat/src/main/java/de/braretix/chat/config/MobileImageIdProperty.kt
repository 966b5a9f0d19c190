/*
 * Wraps MobileImageId's id getter in a Kotlin property reference, so callers can read the id
 * through it.
 */
package de.braretix.chat.config

import de.braretix.chat.mobile.model.MobileImageId
import kotlin.jvm.internal.PropertyReference1Impl

/** Property reference to MobileImageId::id. */
private object MobileImageIdProperty :
    PropertyReference1Impl(
        MobileImageId::class.java,
        "id",
        "getId()Ljava/lang/String;",
        0,
    ) {
    /**
     * Casts the receiver to MobileImageId and returns its id string.
     */
    override fun get(target: Any?): Any? = (target as MobileImageId).id
}
