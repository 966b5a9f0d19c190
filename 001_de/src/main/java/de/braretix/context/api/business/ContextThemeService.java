/*
 * Turns a theme into app colours. It reads every colour stored for the theme's id in one query,
 * keeps only the entries of the apps given, in the order of that list, and wraps them in a context
 * theme.
 */
package de.braretix.context.api.business;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

import com.google.common.collect.ImmutableList;

import de.braretix.context.api.model.ContextTheme;
import de.braretix.onx.appswitcher.shared.model.AppId;
import de.braretix.onx.design.shared.model.Theme;

/**
 * Turns a theme of the web app into the context bar's colours: the colour the theme gives each app
 * (theme_app_color), for the apps given.
 */
@Service
@ParametersAreNonnullByDefault
public class ContextThemeService {

  private final JdbcTemplate _jdbcTemplate;

  @Autowired
  public ContextThemeService(final JdbcTemplate jdbcTemplate) {
    _jdbcTemplate = jdbcTemplate;
  }

  @Nonnull
  public ContextTheme convertDesignTheme(final Theme theme, final ImmutableList<AppId> apps) {
    // Keyed by the app id string. If a later row has the same app_id, it overwrites the earlier
    // colour.
    final Map<String, String> colors = new HashMap<>();
    _jdbcTemplate.query("SELECT app_id, color FROM theme_app_color WHERE theme_id = ?", row -> {
      colors.put(row.getString("app_id"), row.getString("color"));
    }, theme.getId().getId());
    // A LinkedHashMap keeps the order of the apps given, and an app with no stored colour is left
    // out. For example, apps a and b with only b stored give a map holding just b.
    final Map<String, String> appColors = new LinkedHashMap<>();
    for (AppId app : apps) {
      final String color = colors.get(app.getId());
      if (color != null) {
        appColors.put(app.getId(), color);
      }
    }
    return new ContextTheme(appColors);
  }
}
