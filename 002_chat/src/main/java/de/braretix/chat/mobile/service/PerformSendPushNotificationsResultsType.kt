/*
 * Subclassing ParameterizedTypeReference records PushNotificationResults as a type Spring can
 * resolve at runtime despite generic erasure.
 */
package de.braretix.chat.mobile.service

import de.braretix.pushnotification.client.model.PushNotificationResults
import org.springframework.core.ParameterizedTypeReference

private class PerformSendPushNotificationsResultsType:
    ParameterizedTypeReference<PushNotificationResults>()
