/*
 * Extends Spring Boot's default error attributes so that errors caused by an ApiMessageException
 * include their message and, when set, an errorCode entry, while any other error keeps the
 * caller's options unchanged.
 */
package de.braretix.chat.config

import de.braretix.chat.exception.ApiMessageException
import org.springframework.boot.web.error.ErrorAttributeOptions
import org.springframework.boot.web.error.ErrorAttributeOptions.Include.MESSAGE
import org.springframework.boot.webmvc.error.DefaultErrorAttributes
import org.springframework.stereotype.Component
import org.springframework.web.context.request.WebRequest

@Component
private class ApiMessageErrorAttributes : DefaultErrorAttributes() {

    override fun getErrorAttributes(webRequest: WebRequest, options: ErrorAttributeOptions): MutableMap<String, Any?> =
        when (val error = getError(webRequest)) {
            is ApiMessageException -> {
                // Adding MESSAGE here overrides options that would otherwise leave the exception
                // message out for this error type.
                val attributes = super.getErrorAttributes(webRequest, options.including(MESSAGE))
                // A null errorCode adds no key instead of a null entry.
                error.errorCode?.let { attributes["errorCode"] = it }
                attributes
            }

            else -> super.getErrorAttributes(webRequest, options)
        }
}
