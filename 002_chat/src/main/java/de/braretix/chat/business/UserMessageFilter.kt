/*
 * Safe cast yielding the UserMessage, or null for anything else.
 */
package de.braretix.chat.business

import de.braretix.chat.business.model.UserMessage

internal val UserMessageFilter: (Any?) -> UserMessage? = { it as? UserMessage }
