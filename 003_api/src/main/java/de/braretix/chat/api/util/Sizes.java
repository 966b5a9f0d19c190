/*
 * Builds an image size from the width and height of either a chat attachment or an attachment.
 * Both go through one helper that returns null unless both dimensions are present.
 */
package de.braretix.chat.api.util;

import de.braretix.chat.api.model.Attachment;
import de.braretix.chat.api.model.Size;
import de.braretix.onx.chat.model.ChatAttachment;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public final class Sizes {
    private Sizes() {
    }

    @CheckForNull
    public static Size fromChatAttachment(ChatAttachment chatAttachment) {
        return sizeOrNull(chatAttachment.getImageWidth(), chatAttachment.getImageHeight());
    }

    @CheckForNull
    public static Size fromAttachment(Attachment attachment) {
        return sizeOrNull(attachment.getImageWidth(), attachment.getImageHeight());
    }

    @CheckForNull
    private static Size sizeOrNull(@Nullable Integer width, @Nullable Integer height) {
        // Both values must be non-null, so a width of 800 with a null height gives null rather
        // than a partial size; present values are unboxed into the Size constructor unchanged.
        if ((width != null) && (height != null)) {
            return new Size(width, height);
        } else {
            return null;
        }
    }
}
