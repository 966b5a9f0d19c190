/*
 * Turns a theme attribute into a storage URL path by its kind. ThemeAttributeType.accept calls
 * visitImage for image attributes, which joins the storage path with the file name given at
 * construction. Colour attributes go to visitColor, which gives null.
 */
package de.braretix.onx.design.shared;

import javax.annotation.Nonnull;

import de.braretix.onx.design.shared.model.ThemeAttributeType;
import de.braretix.onx.design.shared.model.ThemeAttributeVisitor;

/**
 * The URL of a theme's image on the storage server; a colour has none.
 */
public class ImageAttributeToStorageServerUrlVisitor implements ThemeAttributeVisitor<String> {

  private static final String STORAGE_PATH = "/storage/theme/";

  private final String _fileName;

  public ImageAttributeToStorageServerUrlVisitor(@Nonnull final String fileName) {
    _fileName = fileName;
  }

  @Override
  public String visitColor(final ThemeAttributeType type) {
    return null;
  }

  @Override
  public String visitImage(final ThemeAttributeType type) {
    // E.g. the file name "logo.png" gives "/storage/theme/logo.png"; the name is joined as it is,
    // without escaping.
    return STORAGE_PATH + _fileName;
  }
}
