package de.braretix.web.design;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import ro.isdc.wro.model.resource.locator.UriLocator;

import de.braretix.onx.design.business.ThemeReadDataService;
import de.braretix.onx.design.shared.ImageAttributeToStorageServerUrlVisitor;
import de.braretix.onx.design.shared.model.Theme;
import de.braretix.onx.design.shared.model.ThemeAttribute;
import de.braretix.onx.design.shared.model.ThemeAttributeType;
import de.braretix.onx.design.shared.model.ThemeId;

/**
 * The CSS of a theme ("theme:&lt;theme id&gt;", the one resource of the theme's wro group): its
 * attributes as custom properties of the root element, colours as they are, images as URLs on the
 * storage server. It is read from the database each time wro4j builds the group.
 */
@ParametersAreNonnullByDefault
public class ThemeCssUriLocator implements UriLocator {

  /**
   * Must match both accept and uri, or theme resources are not found.
   */
  static final String PREFIX = "theme:";

  private final ThemeReadDataService _themeReadDataService;

  public ThemeCssUriLocator(final ThemeReadDataService themeReadDataService) {
    _themeReadDataService = themeReadDataService;
  }

  @Nonnull
  static String uri(final ThemeId themeId) {
    // locate parses everything after the prefix with UUID.fromString, so asString must give the
    // plain UUID here.
    return PREFIX + themeId.asString();
  }

  @Override
  public boolean accept(final String uri) {
    return uri.startsWith(PREFIX);
  }

  @Override
  public InputStream locate(final String uri) throws IOException {
    // A text that is not a UUID throws IllegalArgumentException. A theme that does not exist
    // throws IOException.
    final Theme theme = _themeReadDataService.getTheme(new ThemeId(UUID.fromString(uri.substring(PREFIX.length()))));
    if (theme == null) {
      throw new IOException("no theme " + uri);
    }
    final StringBuilder css = new StringBuilder(":root {\n");
    // Declaration order of the attribute types sets the order of the properties. Attributes the
    // theme lacks are left out.
    for (ThemeAttributeType type : ThemeAttributeType.values()) {
      final ThemeAttribute attribute = theme.getAttribute(type);
      if (attribute != null) {
        // The visitor gives a URL only for image attributes. A null result means the value is
        // written as it is.
        final String imageUrl = type.accept(new ImageAttributeToStorageServerUrlVisitor(attribute.getValue()));
        // For example, NG_LOGIN_TEXT_COLOR with value #333333 gives "  --ng-login-text-color:
        // #333333;".
        css.append("  --").append(type.name().toLowerCase().replace('_', '-')).append(": ")
            .append(imageUrl != null ? "url(" + imageUrl + ")" : attribute.getValue()).append(";\n");
      }
    }
    // The CSS is encoded as UTF-8 bytes.
    return new ByteArrayInputStream(css.append("}\n").toString().getBytes(StandardCharsets.UTF_8));
  }
}
