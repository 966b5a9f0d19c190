package de.braretix.chat.mobile.util

import de.braretix.chat.mobile.model.MobilePushNotification
import de.braretix.chat.model.ProfileId
import org.bouncycastle.crypto.hpke.HPKE
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import org.bouncycastle.util.encoders.Base64
import org.slf4j.LoggerFactory

private val LOG = LoggerFactory.getLogger(MobilePushEncryption::class.java)

internal fun interface MobilePushEncryption {
  fun encrypt(
    title: String,
    subtitle: String?,
    body: String,
    publicKey: String,
    userId: ProfileId
  ): MobilePushNotification.ApnsEncryptedContent?
}

internal val mobilePushEncryption =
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
        encryptedTitle = Base64.toBase64String(encryptedTitleBytes),
        encryptedSubtitle = encryptedSubtitleBytes?.let { Base64.toBase64String(it) },
        encryptedBody = Base64.toBase64String(encryptedBodyBytes),
        encapsulation = Base64.toBase64String(sender.getEncapsulation())
      )
    } catch (e: RuntimeException) {
      LOG.error("Error encrypting APNS push message", e)
      null
    }
  }
