package de.braretix.chat.api.model.exception;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpStatusCodeException;

/**
 * Exception that represents an error returned by an API gateway or microservice.
 * The HTTP status code is preserved from the source API.
 */
@ParametersAreNonnullByDefault
public class ApiGatewayException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final HttpStatus _statusCode;

    /**
     * The status is copied from the wrapped exception so callers can pass the upstream HTTP status
     * through to their own response.
     */
    public ApiGatewayException(final HttpStatusCodeException e) {
        super(e);
        _statusCode = e.getStatusCode();
    }

    /**
     * Used when no HTTP error was raised but the call still failed, so the caller chooses the
     * status.
     */
    public ApiGatewayException(final String message, final HttpStatus statusCode) {
        super(message);
        _statusCode = statusCode;
    }

    @Nonnull
    public HttpStatus getStatusCode() {
        return _statusCode;
    }
}
