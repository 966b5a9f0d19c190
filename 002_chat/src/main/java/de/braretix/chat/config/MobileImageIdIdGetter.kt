/*
 * Returns the id property of a MobileImageId, exposed as a MobileImageId-to-String function
 * object.
 */
package de.braretix.chat.config

import de.braretix.chat.mobile.model.MobileImageId

private object MobileImageIdIdGetter : (MobileImageId) -> String {
    override fun invoke(imageId: MobileImageId) = imageId.id
}
