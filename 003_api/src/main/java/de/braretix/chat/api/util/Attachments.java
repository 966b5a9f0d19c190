/*
 * Classifies an attachment by the major type prefix of its content type, so "image/png" counts as
 * an image and not a video.
 */
package de.braretix.chat.api.util;

import de.braretix.chat.api.model.Attachment;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public final class Attachments {

    private Attachments() {
    }

    /**
     * The match is case-sensitive, so a content type of "IMAGE/PNG" matches neither check.
     */
    public static boolean isImage(final Attachment attachment) {
        return attachment.getContentType().startsWith("image/");
    }

    public static boolean isVideo(final Attachment attachment) {
        return attachment.getContentType().startsWith("video/");
    }
}
