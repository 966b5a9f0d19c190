package de.braretix.chat.api.model.exception;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * This exception is thrown when a change token being parsed is invalid.
 */
@ParametersAreNonnullByDefault
public class InvalidChangeTokenException extends IllegalArgumentException {
    private static final long serialVersionUID = 1L;

    /**
     * Wraps a parse failure as its cause so the original reason stays in the stack trace.
     */
    public InvalidChangeTokenException(final IllegalArgumentException e) {
        super(e);
    }

    public InvalidChangeTokenException(final String message) {
        super(message);
    }
}
