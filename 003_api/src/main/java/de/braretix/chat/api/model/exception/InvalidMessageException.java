package de.braretix.chat.api.model.exception;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * This exception is thrown when a message being parsed contains an invalid body or other parameters.
 */
@ParametersAreNonnullByDefault
public class InvalidMessageException extends IllegalArgumentException {
    private static final long serialVersionUID = 1L;

    /**
     * Subtype of IllegalArgumentException, so general bad-argument handling also covers it.
     */
    public InvalidMessageException(final String message) {
        super(message);
    }
}
