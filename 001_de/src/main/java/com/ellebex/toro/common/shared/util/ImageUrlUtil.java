package com.ellebex.toro.common.shared.util;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Profile image URLs.
 */
public final class ImageUrlUtil {

  /** The image of a profile without one, or that the viewer may not see. */
  public static final String DEFAULT_IMAGE_URL = "/storageserver/images/original/user/default.png";

  private ImageUrlUtil() {
  }

  @Nonnull
  public static String imageOrDefault(@Nullable final String image) {
    // Null and empty both fall back to the default; a blank string such as " " is kept.
    return image == null || image.isEmpty() ? DEFAULT_IMAGE_URL : image;
  }
}
