package de.braretix.chat.config

import de.braretix.chat.exception.DeprecatedChangesException
import de.braretix.chat.exception.InvalidSyncTokenException
import de.braretix.chat.exception.NotAllowedException
import de.braretix.chat.exception.NotFoundException
import de.braretix.chat.exception.UnauthorizedException
import de.braretix.chat.exception.ValidationException
import de.braretix.chat.exception.XmppException

import jakarta.servlet.http.HttpServletResponse

import org.apache.tomcat.util.http.fileupload.impl.SizeLimitExceededException
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.context.annotation.Configuration
import org.springframework.http.HttpStatus
import org.springframework.http.converter.HttpMessageConversionException
import org.springframework.web.bind.MethodArgumentNotValidException
import org.springframework.web.bind.annotation.ControllerAdvice
import org.springframework.web.bind.annotation.ExceptionHandler
import org.springframework.web.bind.annotation.ResponseBody
import org.springframework.web.bind.annotation.ResponseStatus
import org.springframework.web.client.HttpClientErrorException
import org.springframework.web.client.HttpServerErrorException
import org.springframework.web.client.HttpStatusCodeException
import org.springframework.web.context.request.async.AsyncRequestNotUsableException
import org.springframework.web.method.annotation.HandlerMethodValidationException
import org.springframework.web.method.annotation.MethodArgumentTypeMismatchException
import org.springframework.web.multipart.MaxUploadSizeExceededException

@Configuration
@ControllerAdvice
class ExceptionHandlerConfiguration {

    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    @ExceptionHandler(Exception::class)
    fun handleAllExceptions(e: Exception): String {
        LOG.error(DEFAULT_ERROR, e)
        return DEFAULT_ERROR
    }

    @ExceptionHandler(AsyncRequestNotUsableException::class)
    fun handleBrokenPipe(e: AsyncRequestNotUsableException) {
        LOG.debug("Client disconnected before response was fully written (broken pipe).", e)
    }

    @ResponseStatus(HttpStatus.NOT_FOUND)
    @ResponseBody
    @ExceptionHandler(NotFoundException::class, DeprecatedChangesException::class)
    fun handleNotFoundExceptions(e: Exception): String? = e.message

    @ResponseStatus(HttpStatus.FORBIDDEN)
    @ResponseBody
    @ExceptionHandler(NotAllowedException::class)
    fun handleNotAllowedException(e: NotAllowedException): String? = e.message

    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ResponseBody
    @ExceptionHandler(
        MethodArgumentTypeMismatchException::class,
        HttpMessageConversionException::class,
        InvalidSyncTokenException::class,
        MethodArgumentNotValidException::class,
        HandlerMethodValidationException::class
    )
    fun handleBadRequestExceptions(e: Exception): ApiError = ApiError(e.message)

    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    @ExceptionHandler(XmppException::class)
    fun handleXmppException(e: XmppException): String? = e.message

    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ResponseBody
    @ExceptionHandler(ValidationException::class)
    fun handleValidationException(e: ValidationException): ApiError = ApiError(e.message, e.errorCode)

    @ResponseStatus(HttpStatus.UNAUTHORIZED)
    @ResponseBody
    @ExceptionHandler(UnauthorizedException::class)
    fun handleUnauthorizedException(e: UnauthorizedException): String? = e.message

    @ResponseBody
    @ExceptionHandler(HttpClientErrorException::class, HttpServerErrorException::class)
    fun forwardRestClientExceptions(e: HttpStatusCodeException, response: HttpServletResponse): ByteArray {
        response.status = e.statusCode.value()

        return e.responseBodyAsByteArray
    }

    @ResponseStatus(HttpStatus.CONTENT_TOO_LARGE)
    @ResponseBody
    @ExceptionHandler(SizeLimitExceededException::class)
    fun forwardSizeLimitExceptions(error: SizeLimitExceededException): SizeExceeded =
        SizeExceeded(error.permittedSize)

    @ResponseStatus(HttpStatus.CONTENT_TOO_LARGE)
    @ResponseBody
    @ExceptionHandler(MaxUploadSizeExceededException::class)
    fun forwardSizeLimitExceptions(error: MaxUploadSizeExceededException): SizeExceeded =
        error.findCause<SizeLimitExceededException>()?.let { SizeExceeded(it.permittedSize) }
            ?: SizeExceeded(error.maxUploadSize)

    data class SizeExceeded(val permittedSize: Long)

    data class ApiError(
        val error: String?,
        val errorCode: String? = null,
    )

    companion object {
        private val LOG: Logger = LoggerFactory.getLogger(ExceptionHandlerConfiguration::class.java)

        private const val DEFAULT_ERROR = "An unexpected error occurred."

        // Walks the cause chain and returns the first cause of type T, if any.
        inline fun <reified T : Throwable> Throwable.findCause(): T? {
            var current = cause
            while (current != null) {
                if (current is T) return current
                current = current.cause
            }
            return null
        }
    }

}
