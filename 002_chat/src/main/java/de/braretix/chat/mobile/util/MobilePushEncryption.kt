package de.braretix.chat.mobile.util

import de.braretix.chat.mobile.model.MobilePushNotification
import de.braretix.chat.model.ProfileId

/**
 * Encrypts Apple push content per recipient so the readable text can stay out of the visible
 * payload.
 */
interface MobilePushEncryption {
    /**
     * Encrypts the Apple push notification content with the specified [publicKey] associated with the
     * specified [userId].
     *
     * @param title the title of the Apple push notification
     * @param subtitle the subtitle of the Apple push notification
     * @param body the body of the Apple push notification
     * @param publicKey the public key used to encrypt the push notification
     * @param userId the ID of the user who is the recipient of the push notification
     * @return [MobilePushNotification.ApnsEncryptedContent] with the result of the encryption
     */
    fun encryptContent(
        title: String,
        subtitle: String?,
        body: String,
        publicKey: String,
        userId: ProfileId,
    ): MobilePushNotification.ApnsEncryptedContent?
}
