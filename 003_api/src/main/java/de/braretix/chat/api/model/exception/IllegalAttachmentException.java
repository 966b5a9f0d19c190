package de.braretix.chat.api.model.exception;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * This exception is used when a media request made for an invalid attachment
 * (e.g. a request for a thumbnail image of a text file).
 */
@ParametersAreNonnullByDefault
public class IllegalAttachmentException extends IllegalArgumentException {
    private static final long serialVersionUID = 1L;

    /**
     * Thrown before any remote call is made, for example when an attachment has no thumbnail or is
     * not a video.
     */
    public IllegalAttachmentException(final String message) {
        super(message);
    }
}
