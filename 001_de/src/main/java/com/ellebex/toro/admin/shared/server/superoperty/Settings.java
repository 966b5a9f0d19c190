package com.ellebex.toro.admin.shared.server.superoperty;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * The installation's switches and texts, read from the settings table on every call, so a change
 * there takes effect at once; a property without a row has its default.
 */
@Component
@ParametersAreNonnullByDefault
public class Settings {

  /** The stored properties, each with the name of its row and its default. */
  public enum Property {
    NEW_LOGIN_PAGE_ENABLED("newLoginPage.enabled", "false"),
    ADFS_ENABLED("adfs.enabled", "false"),
    TERMS_ACCEPTANCE_REQUIRED("terms.acceptanceRequired", "false"),
    ACTIVATION_VIA_OPT_IN_ENABLED("activation.optIn.enabled", "true"),
    PASSWORD_RESET_ENABLED("passwordReset.enabled", "true"),
    CHAT_OPTICON_ENABLED("chat.opticon.enabled", "false"),
    CHAT_VIA_WEB_SOCKETS_ENABLED("chat.webSockets.enabled", "false"),
    DEFAULT_SITE_TITLE("site.title", "onx"),
    FAV_ICON_URL("favIcon.url", "/toro/favicon.ico"),
    FAV_ICON_IMAGE_TYPE("favIcon.imageType", "image/x-icon"),
    DEFAULT_LANGUAGE("language.default", "de");

    private final String _name;
    private final String _defaultValue;

    Property(final String name, final String defaultValue) {
      _name = name;
      _defaultValue = defaultValue;
    }

    @Nonnull
    public String getName() {
      return _name;
    }

    @Nonnull
    public String getDefaultValue() {
      return _defaultValue;
    }
  }

  private final JdbcTemplate _jdbcTemplate;

  @Autowired
  public Settings(final JdbcTemplate jdbcTemplate) {
    _jdbcTemplate = jdbcTemplate;
  }

  @Nonnull
  public String get(final Property property) {
    final List<String> values = _jdbcTemplate.queryForList("SELECT value FROM settings WHERE name = ?", String.class,
        property.getName());
    return values.isEmpty() ? property.getDefaultValue() : values.get(0);
  }

  private boolean isEnabled(final Property property) {
    return Boolean.parseBoolean(get(property));
  }

  public boolean isNewLoginPageEnabled() {
    return isEnabled(Property.NEW_LOGIN_PAGE_ENABLED);
  }

  public boolean isAdfsEnabled() {
    return isEnabled(Property.ADFS_ENABLED);
  }

  public boolean isTermsAcceptanceRequired() {
    return isEnabled(Property.TERMS_ACCEPTANCE_REQUIRED);
  }

  public boolean isActivationViaOptInEnabled() {
    return isEnabled(Property.ACTIVATION_VIA_OPT_IN_ENABLED);
  }

  public boolean isPasswordResetEnabled() {
    return isEnabled(Property.PASSWORD_RESET_ENABLED);
  }

  public boolean isChatOpticonEnabled() {
    return isEnabled(Property.CHAT_OPTICON_ENABLED);
  }

  @Nonnull
  public Boolean isChatViaWebSocketsEnabled() {
    return isEnabled(Property.CHAT_VIA_WEB_SOCKETS_ENABLED);
  }

  @Nonnull
  public String getDefaultSiteTitle() {
    return get(Property.DEFAULT_SITE_TITLE);
  }

  @Nonnull
  public String getFavIconUrl() {
    return get(Property.FAV_ICON_URL);
  }

  @Nonnull
  public String getFavIconImageType() {
    return get(Property.FAV_ICON_IMAGE_TYPE);
  }

  @Nonnull
  public String defaultLanguage() {
    return get(Property.DEFAULT_LANGUAGE);
  }
}
