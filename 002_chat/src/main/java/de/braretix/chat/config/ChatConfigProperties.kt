/*
 * Binds the settings under the just.chat prefix and turns them into typed values with defaults.
 * The cleanup age is stored as a decimal day count and read back as a Duration. Changing the mail
 * cron expression notifies every registered listener.
 */
package de.braretix.chat.config

import java.time.Duration
import org.springframework.boot.context.properties.ConfigurationProperties

@ConfigurationProperties(prefix = "just.chat")
class ChatConfigProperties {
    // number of days as a decimal string
    private var cleanupAfterDays: String? = null

    var mailCron: String? = null
        set(expression) {
            // Assigning the current value again notifies no one.
            if (field == expression) return
            field = expression
            // Listeners run synchronously, in the order they were added.
            mailCronListeners.forEach { listener -> listener() }
        }
    private val mailCronListeners = ArrayList<() -> Unit>()

    private var defaultEmailNotificationEnabled: Boolean? = null

    val cleanupAfter: Duration
        get() = cleanupAfterDays?.let {
            // For example, "30" yields 30 days. A non-numeric string is accepted when set but
            // throws NumberFormatException when read here.
            Duration.ofDays(it.toLong(radix = 10))
        } ?: DEFAULT_CLEANUP_AFTER

    fun setCleanupAfter(expression: String?) {
        cleanupAfterDays = expression
    }

    fun addMailCronListener(listener: () -> Unit) {
        mailCronListeners += listener
    }

    /**
     * An unset value counts as disabled.
     */
    fun getDefaultEmailNotificationEnabled(): Boolean = defaultEmailNotificationEnabled ?: false

    fun setDefaultEmailNotificationEnabled(value: Boolean?) {
        defaultEmailNotificationEnabled = value
    }

    companion object {
        private val DEFAULT_CLEANUP_AFTER: Duration = Duration.ofDays(90)
    }
}
