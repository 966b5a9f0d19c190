package de.braretix.chat.mobile.util

import de.braretix.chat.mobile.model.MobilePushNotification
import de.braretix.chat.model.ProfileId
import org.bouncycastle.crypto.hpke.HPKE
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import org.bouncycastle.util.encoders.Base64
import org.slf4j.LoggerFactory

private val LOG = LoggerFactory.getLogger(MobilePushEncryption::class.java)

/**
 * Encrypts Apple push content per recipient so the readable text can stay out of the visible
 * payload.
 */
fun interface MobilePushEncryption {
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

val mobilePushEncryption =
  MobilePushEncryption { title, subtitle, body, publicKey, userId ->
    try {
      val publicKeyRaw = Base64.decode(publicKey)
      val publicParams = X25519PublicKeyParameters(publicKeyRaw)
      // The canonical id is bound in as HPKE info, so decryption only succeeds with the same
      // "type,value" string.
      val info = userId.toCanonicalId().toByteArray(Charsets.UTF_8)
      // One HPKE base-mode context with X25519, HKDF-SHA256 and ChaCha20-Poly1305; the receiver
      // must set up the same suite and info to open the fields.
      val cipher = HPKE(HPKE.mode_base, HPKE.kem_X25519_SHA256, HPKE.kdf_HKDF_SHA256, HPKE.aead_CHACHA20_POLY1305)
      val sender = cipher.setupBaseS(publicParams, info)
      // Empty associated data; the receiver must also pass an empty array.
      val aad = byteArrayOf()
      // sealing order (title, body, subtitle) determines the nonce sequence
      val encryptedTitleBytes = sender.seal(aad, title.toByteArray(Charsets.UTF_8))
      val encryptedBodyBytes = sender.seal(aad, body.toByteArray(Charsets.UTF_8))
      // A null subtitle is sealed last and skipped, so it never shifts the nonces used for title
      // and body.
      val encryptedSubtitleBytes =
        if (subtitle != null) sender.seal(aad, subtitle.toByteArray(Charsets.UTF_8)) else null
      MobilePushNotification.ApnsEncryptedContent(
        title = Base64.toBase64String(encryptedTitleBytes),
        subtitle = encryptedSubtitleBytes?.let { Base64.toBase64String(it) },
        body = Base64.toBase64String(encryptedBodyBytes),
        encapsulatedKey = Base64.toBase64String(sender.getEncapsulation())
      )
    } catch (e: RuntimeException) {
      LOG.error("Error encrypting APNS push message", e)
      null
    }
  }
