/*
 * Registers a bean with no properties that is recreated whenever the configuration is refreshed.
 */
package de.braretix.chat.config

import org.springframework.cloud.context.config.annotation.RefreshScope
import org.springframework.stereotype.Component

@Component
@RefreshScope
class ChatFeatureToggleProperties
