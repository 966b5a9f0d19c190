/*
 * Registers shared Spring beans (a clock, JPA audit timestamps, a task scheduler and a message
 * source) and enables async execution and three property classes. Audit timestamps come from the
 * same Clock bean the rest of the application injects.
 */
package de.braretix.chat.config

import java.time.Clock
import java.util.Locale
import java.util.Optional
import org.springframework.boot.context.properties.EnableConfigurationProperties
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.support.ResourceBundleMessageSource
import org.springframework.data.auditing.DateTimeProvider
import org.springframework.data.jpa.repository.config.EnableJpaAuditing
import org.springframework.scheduling.TaskScheduler
import org.springframework.scheduling.annotation.EnableAsync
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler

@Configuration
@EnableAsync
@EnableJpaAuditing(dateTimeProviderRef = "jpaDateTimeProvider")
@EnableConfigurationProperties(ChatConfigProperties::class, CommonConfigProperties::class, DriveFileUploadConfigProperties::class)
class ApplicationConfiguration {

    @Bean
    fun clock(): Clock = ClockWithMillisecondPrecision()

    /**
     * The bean name must match dateTimeProviderRef above; each audit write reads clock.instant()
     * anew, so the Optional is never empty.
     */
    @Bean
    fun jpaDateTimeProvider(clock: Clock) = DateTimeProvider { Optional.of(clock.instant()) }

    /**
     * All scheduled tasks share these six threads.
     */
    @Bean(name = ["taskScheduler"])
    fun defaultTaskScheduler(): TaskScheduler = ThreadPoolTaskScheduler().also { it.poolSize = 6 }

    @Bean
    fun resourceBundleMessageSource(): ResourceBundleMessageSource = ResourceBundleMessageSource().apply {
        setBasenames(RESOURCE_BUNDLE)
        setDefaultEncoding("UTF-8")
        // Without system-locale fallback, a locale with no bundle resolves to DEFAULT_LOCALE
        // whatever the server's locale is.
        setFallbackToSystemLocale(false)
        setDefaultLocale(DEFAULT_LOCALE)
        // An unknown message code yields the code itself instead of throwing
        // NoSuchMessageException.
        setUseCodeAsDefaultMessage(true)
    }

    /**
     * We only allow for these two locales and always default to English.
     */
    companion object {

        private const val RESOURCE_BUNDLE: String = "localization/chat"

        val DEFAULT_LOCALE: Locale = Locale.ENGLISH

        /** The list of supported locales which includes [DEFAULT_LOCALE]. */
        val SUPPORTED_LOCALES: List<Locale> = listOf(Locale.GERMAN, Locale.ENGLISH)
    }
}
