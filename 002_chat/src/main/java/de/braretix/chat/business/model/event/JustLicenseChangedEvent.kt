package de.braretix.chat.business.model.event

import org.springframework.context.ApplicationEvent

/**
 * Published when the License for the Just Server has been changed
 */
class JustLicenseChangedEvent(source: Any) : ApplicationEvent(source)
