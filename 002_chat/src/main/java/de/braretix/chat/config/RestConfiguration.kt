/*
 * Configures how the web layer turns the chat id types into text and back. JSON bodies go through
 * one Jackson module of serializer and deserializer pairs, plus Kotlin module and date settings,
 * applied when Spring Boot builds its JsonMapper. Request parameters and path variables go through
 * property editors that initBinder registers on every controller's binder, since the class is also
 * a ControllerAdvice. Outgoing WebClients get an SSL bundle unless a property turns that off.
 */
package de.braretix.chat.config

import de.braretix.chat.business.model.xmpp.JabberId
import de.braretix.chat.mobile.model.MobileImageId
import de.braretix.chat.mobile.model.MobileSyncToken
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageAttachmentId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.DriveDocumentId
import de.braretix.chat.model.DriveDocumentVersionId
import de.braretix.chat.model.ParticipantId
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.TenantId
import de.braretix.chat.model.UserGroupId
import de.braretix.chat.util.addDeserializer
import de.braretix.chat.util.addSerializer
import java.beans.PropertyEditorSupport
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.boot.jackson.autoconfigure.JsonMapperBuilderCustomizer
import org.springframework.boot.webclient.WebClientCustomizer
import org.springframework.boot.webclient.autoconfigure.WebClientSsl
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.web.bind.WebDataBinder
import org.springframework.web.bind.annotation.ControllerAdvice
import org.springframework.web.bind.annotation.InitBinder
import tools.jackson.databind.cfg.DateTimeFeature
import tools.jackson.databind.module.SimpleModule
import tools.jackson.module.kotlin.KotlinFeature
import tools.jackson.module.kotlin.KotlinModule

@Configuration
@ControllerAdvice
class RestConfiguration {

    /**
     * Created when just.ssl.enabled is "true" or missing; any other value skips the bean, and
     * WebClients are then built without the "just" SSL bundle.
     */
    @Bean
    @ConditionalOnProperty("just.ssl.enabled", havingValue = "true", matchIfMissing = true)
    fun webClientSslCustomizer(sslBundles: WebClientSsl): WebClientCustomizer {
        return WebClientCustomizer { builder -> builder.apply(sslBundles.fromBundle("just")) }
    }

    @Bean
    fun jacksonCustomizer(): JsonMapperBuilderCustomizer {
        // All id pairs share one SimpleModule, which is added to the builder before the Kotlin
        // module.
        return JsonMapperBuilderCustomizer { builder ->
            val module = SimpleModule()
            // addDeserializer registers both the value and the map key deserializer
            module.addSerializer(ParticipantId::participantIdToJson)
            module.addDeserializer(ParticipantId::fromString)

            module.addSerializer(ChatId::chatIdToJson)
            module.addDeserializer(ChatId::fromString)

            module.addSerializer(ChatMessageId::chatMessageIdToJson)
            module.addDeserializer(ChatMessageId::fromString)

            module.addSerializer(ProfileId::profileIdToJson)
            module.addDeserializer(ProfileId::fromString)

            module.addSerializer(TenantId::tenantIdToJson)
            module.addDeserializer(TenantId::fromString)

            module.addSerializer(UserGroupId::userGroupIdToJson)
            module.addDeserializer(UserGroupId::fromString)

            // JabberId is written with toString and read with parse, so a change to either text
            // format must be matched in the other.
            module.addSerializer(JabberId::toString)
            module.addDeserializer(JabberId::parse)

            module.addSerializer(ChatMessageAttachmentId::chatMessageAttachmentIdToJson)
            module.addDeserializer(
                ChatMessageAttachmentId::fromString
            )

            module.addSerializer(DriveDocumentId::driveDocumentIdToJson)
            module.addDeserializer(DriveDocumentId::fromString)

            module.addSerializer(DriveDocumentVersionId::driveDocumentVersionIdToJson)
            module.addDeserializer(
                DriveDocumentVersionId::fromString
            )

            // Written as its id property, so the JSON holds the bare id value.
            module.addSerializer(MobileImageId::id)
            // MobileImageId is read by its constructor, unlike the other ids, which use
            // fromString.
            module.addDeserializer(::MobileImageId)

            module.addSerializer(MobileSyncToken::mobileSyncTokenToJson)
            module.addDeserializer(MobileSyncToken::fromString)

            builder.addModule(module)

            // Each disabled feature keeps Kotlin-specific null handling out of binding: a JSON
            // null for a collection or map stays null instead of becoming empty, and an explicit
            // null does not fall back to a default parameter value.
            val kotlinBuilder = KotlinModule.Builder()
            kotlinBuilder.disable(KotlinFeature.NullToEmptyCollection)
            kotlinBuilder.disable(KotlinFeature.NullToEmptyMap)
            kotlinBuilder.disable(KotlinFeature.NullIsSameAsDefault)
            kotlinBuilder.disable(KotlinFeature.SingletonSupport)
            // With strict null checks off, null elements inside collections are not rejected
            // during reading.
            kotlinBuilder.disable(KotlinFeature.StrictNullChecks)
            builder.addModule(kotlinBuilder.build())

            // write dates as text instead of numeric timestamps; numeric timestamps are read as milliseconds
            builder.disable(DateTimeFeature.WRITE_DATES_AS_TIMESTAMPS)
            builder.disable(DateTimeFeature.WRITE_DATE_TIMESTAMPS_AS_NANOSECONDS)
            builder.disable(DateTimeFeature.READ_DATE_TIMESTAMPS_AS_NANOSECONDS)
        }
    }

    /**
     * JabberId and MobileImageId get no editor here, so as request parameters they are not
     * converted by these functions.
     */
    @InitBinder
    fun initBinder(binder: WebDataBinder) {
        binder.registerEditor(ChatId::fromString, ChatId::toString)
        binder.registerEditor(ChatMessageAttachmentId::fromString, ChatMessageAttachmentId::toString)
        binder.registerEditor(ChatMessageId::fromString, ChatMessageId::toString)
        binder.registerEditor(DriveDocumentId::fromString, DriveDocumentId::toString)
        binder.registerEditor(DriveDocumentVersionId::fromString, DriveDocumentVersionId::toString)
        binder.registerEditor(ParticipantId::fromString, ParticipantId::toString)
        binder.registerEditor(ProfileId::fromString, ProfileId::toString)
        binder.registerEditor(TenantId::fromString, TenantId::toString)
        binder.registerEditor(UserGroupId::fromString, UserGroupId::toString)

        binder.registerEditor(MobileSyncToken::fromString, MobileSyncToken::toString)
    }

    companion object {
        /**
         * T is reified so its class can serve as the editor's registration key; both lambdas are
         * noinline because the anonymous editor object keeps them after the call returns.
         */
        private inline fun <reified T : Any> WebDataBinder.registerEditor(
            noinline fromText: (String) -> T,
            noinline toText: (T) -> String,
        ): WebDataBinder {
            // A new editor is built for each type, because PropertyEditorSupport keeps the
            // converted value as its own state.
            val editor = object : PropertyEditorSupport() {
                override fun setAsText(text: String?) {
                    // Null text gives a null value without calling fromText; an exception that
                    // fromText throws on malformed text is not caught here.
                    value = text?.let(fromText)
                }

                // A null value gives null text; otherwise the stored value is converted back with
                // toText.
                override fun getAsText(): String? = (value as T?)?.let(toText)
            }
            // Registered by type alone, so it covers every bound field and parameter of type T.
            this.registerCustomEditor(T::class.java, editor)
            return this
        }
    }
}
