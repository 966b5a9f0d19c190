/*
 * Fixes four thumbnail dimensions and parses a size name, falling back to MEDIUM for any name it
 * does not know.
 */
package de.braretix.chat.api.model;

import javax.annotation.Nonnull;

public enum ThumbnailSize {
    /**
     * Each height is the width times 0.56, rounded: 30 × 0.56 = 16.8, which gives 17.
     */
    PREVIEW(30, 17),
    SMALL(200, 112),
    MEDIUM(300, 168),
    LARGE(400, 224);

    private final int _width;
    private final int _height;

    ThumbnailSize(final int width, final int height) {
        _width = width;
        _height = height;
    }

    public int getWidth() {
        return _width;
    }

    public int getHeight() {
        return _height;
    }

    @Nonnull
    public static ThumbnailSize of(@Nonnull final String size) {
        final String normalizedSize = size.trim().toUpperCase();
        try {
            // So " small" yields SMALL and "huge" yields MEDIUM.
            return valueOf(normalizedSize);
        } catch (final IllegalArgumentException e) {
            return MEDIUM;
        }
    }
}
