package de.braretix.chat.config

import de.braretix.chat.exception.ValidationException
import de.braretix.chat.mobile.model.MobileClientVersion.Companion.toClientVersion

import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse

import org.springframework.http.HttpStatus
import org.springframework.web.servlet.HandlerInterceptor

internal object MobileAppVersionCheckInterceptor : HandlerInterceptor {

    override fun preHandle(request: HttpServletRequest, response: HttpServletResponse, handler: Any): Boolean {
        return try {
            request.toClientVersion().validate()
            true
        } catch (e: ValidationException) {
            response.sendError(HttpStatus.PRECONDITION_FAILED.value(), e.message)

            false
        }
    }
}
