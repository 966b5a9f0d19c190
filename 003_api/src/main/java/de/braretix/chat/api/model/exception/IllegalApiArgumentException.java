package de.braretix.chat.api.model.exception;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * This exception is used when invalid arguments are sent in a request.
 */
@ParametersAreNonnullByDefault
public class IllegalApiArgumentException extends IllegalArgumentException {
    private static final long serialVersionUID = 1L;

    /**
     * A subtype of IllegalArgumentException, so generic handlers for bad arguments also catch it.
     */
    public IllegalApiArgumentException(final String message) {
        super(message);
    }
}
