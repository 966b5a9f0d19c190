/*
 * Subclassing ParameterizedTypeReference records ErrorResponse as a type Spring can resolve at
 * runtime.
 */
package de.braretix.chat.mobile.service

import de.braretix.pushnotification.client.model.error.ErrorResponse
import org.springframework.core.ParameterizedTypeReference

private class PerformLoginErrorResponseType: ParameterizedTypeReference<ErrorResponse>()
