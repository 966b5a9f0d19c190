/*
 * Binds the just.common properties and publishes a JustLicenseChangedEvent each time the license
 * actually changes. Spring provides the publisher through the ApplicationEventPublisherAware
 * callback.
 */
package de.braretix.chat.config

import de.braretix.chat.business.model.event.JustLicenseChangedEvent
import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.context.ApplicationEventPublisher
import org.springframework.context.ApplicationEventPublisherAware

@ConfigurationProperties(prefix = "just.common")
public class CommonConfigProperties : ApplicationEventPublisherAware {
    /**
     * The license applied to this installation.
     */
    public var license: String? = null
        set(value) {
            // Assigning an equal value again, null to null included, publishes nothing.
            if (field == value) {
                return
            }
            field = value
            // The event is sent after the field is updated, so listeners that read it see the new
            // license; without a publisher yet, the change is stored without any event.
            applicationEventPublisher?.publishEvent(JustLicenseChangedEvent(this))
        }

    private var applicationEventPublisher: ApplicationEventPublisher? = null

    override fun setApplicationEventPublisher(applicationEventPublisher: ApplicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher
    }
}
