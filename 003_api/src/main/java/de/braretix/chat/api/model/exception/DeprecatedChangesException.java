package de.braretix.chat.api.model.exception;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * This exception is thrown when deprecated changes are accessed.
 */
@ParametersAreNonnullByDefault
public class DeprecatedChangesException extends IllegalArgumentException {
    private static final long serialVersionUID = 1L;

    /**
     * The message is fixed, so every occurrence reads the same; it extends
     * IllegalArgumentException, so handlers for that type also catch it.
     */
    public DeprecatedChangesException() {
        super("Access of deprecated changes.");
    }
}
