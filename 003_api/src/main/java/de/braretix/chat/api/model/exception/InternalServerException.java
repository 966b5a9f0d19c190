package de.braretix.chat.api.model.exception;

/**
 * The server failed to do what was asked, through no fault of the request.
 */
public class InternalServerException extends RuntimeException {

    /**
     * It is unchecked, so it passes through callers without a throws clause, and it keeps the
     * cause.
     */
    public InternalServerException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
