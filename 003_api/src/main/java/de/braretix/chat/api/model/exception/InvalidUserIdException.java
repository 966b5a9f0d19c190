package de.braretix.chat.api.model.exception;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * This exception is thrown when a user tries to use an invalid user ID. e.g. by using an ID or tenant that doesn't exist
 */
@ParametersAreNonnullByDefault
public class InvalidUserIdException extends RuntimeException {
    /**
     * Unchecked and without a serialVersionUID, unlike the other exceptions in this package.
     */
    public InvalidUserIdException(final String userId) {
        super(message(userId));
    }

    public InvalidUserIdException(final String userId, final Throwable t) {
        super(message(userId), t);
    }

    /**
     * Builds the same text for both constructors, for example "User ID abc is invalid.".
     */
    @Nonnull
    private static String message(final String userId) {
        return new StringBuilder().append("User ID ").append(userId).append(" is invalid.").toString();
    }
}
