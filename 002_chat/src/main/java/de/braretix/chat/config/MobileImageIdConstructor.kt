/*
 * Wraps the given string in a new MobileImageId, exposed as a String-to-MobileImageId function.
 */
package de.braretix.chat.config

import de.braretix.chat.mobile.model.MobileImageId

private object MobileImageIdConstructor : (String) -> MobileImageId {
    override fun invoke(id: String) = MobileImageId(id)
}
