package de.braretix.onx.thumbor.business;

import javax.annotation.Nonnull;

import org.springframework.stereotype.Service;

/**
 * Which files the image service makes thumbnails of: images.
 */
@Service
public class ThumborService {

  public boolean thumbnailAvailable(@Nonnull final String contentType) {
    // Any image subtype counts; the prefix check is case-sensitive.
    return contentType.startsWith("image/");
  }
}
