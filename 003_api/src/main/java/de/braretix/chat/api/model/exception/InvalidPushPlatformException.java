package de.braretix.chat.api.model.exception;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * This exception is thrown when an invalid platform name is used.
 */
@ParametersAreNonnullByDefault
public class InvalidPushPlatformException extends IllegalArgumentException {
    private static final long serialVersionUID = 1L;

    /**
     * The message should name the rejected platform value, since nothing else is recorded.
     */
    public InvalidPushPlatformException(final String message) {
        super(message);
    }
}
