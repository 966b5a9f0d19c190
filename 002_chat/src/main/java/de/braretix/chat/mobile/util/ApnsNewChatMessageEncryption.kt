package de.braretix.chat.mobile.util

import de.braretix.chat.mobile.model.MobilePushNotification
import java.util.Locale
import org.springframework.context.support.ResourceBundleMessageSource

/**
 * The keys are looked up in the recipient's locale. The defaults apply when the bundle has no text
 * for that key.
 */
private const val ENCRYPTED_TITLE_KEY = "chat.push.encrypted.title"
private const val ENCRYPTED_BODY_KEY = "chat.push.encrypted.body"
/**
 * The English fallback text, also used if getMessage returns null.
 */
private const val ENCRYPTED_TITLE_DEFAULT = "New message"
private const val ENCRYPTED_BODY_DEFAULT = "You have received a new message."

/**
 * Encrypts title and body of this notification with the recipient's [publicKey] and replaces the
 * readable title and body with generic texts in the recipient's [locale], so the message text only
 * travels encrypted. If the encryption fails, the notification carries the generic texts alone.
 */
fun MobilePushNotification.ApnsNewChatMessage.encrypt(
    publicKey: String,
    resourceBundle: ResourceBundleMessageSource,
    locale: Locale,
): MobilePushNotification.ApnsNewChatMessage =
    copy(
        title = resourceBundle.getMessage(ENCRYPTED_TITLE_KEY, null, ENCRYPTED_TITLE_DEFAULT, locale) ?: ENCRYPTED_TITLE_DEFAULT,
        body = resourceBundle.getMessage(ENCRYPTED_BODY_KEY, null, ENCRYPTED_BODY_DEFAULT, locale) ?: ENCRYPTED_BODY_DEFAULT,
        encryptedContent = mobilePushEncryption.encryptContent(title, null, body, publicKey, userId),
    )
