/*
 * Loads themes in two steps: a query picks theme ids, then each id's theme_attribute rows are
 * gathered into a Theme. The three public lookups differ only in their id query and all go through
 * themes. That method runs one more query per id found, so a list of n themes costs n+1 queries.
 * The single lookups take the first theme found and answer null when no row matches.
 */
package de.braretix.onx.design.business;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

import de.braretix.onx.design.shared.model.Theme;
import de.braretix.onx.design.shared.model.ThemeAttribute;
import de.braretix.onx.design.shared.model.ThemeAttributeType;
import de.braretix.onx.design.shared.model.ThemeId;

/**
 * Reads the themes and their attributes (theme and theme_attribute tables).
 */
@Service
@ParametersAreNonnullByDefault
public class ThemeReadDataService {

  private final JdbcTemplate _jdbcTemplate;

  @Autowired
  public ThemeReadDataService(final JdbcTemplate jdbcTemplate) {
    _jdbcTemplate = jdbcTemplate;
  }

  @Nonnull
  public Iterable<Theme> getAvailableThemes() {
    return themes("SELECT id FROM theme ORDER BY id");
  }

  /** The theme of the installation that tenants without their own have. */
  @CheckForNull
  public Theme getDefaultTheme() {
    final List<Theme> themes = themes("SELECT id FROM theme WHERE is_default");
    // If several themes have is_default set, the first row the database returns wins; the query
    // has no ORDER BY to fix which one.
    return themes.isEmpty() ? null : themes.get(0);
  }

  @CheckForNull
  public Theme getTheme(final ThemeId themeId) {
    final List<Theme> themes = themes("SELECT id FROM theme WHERE id = ?", themeId.getId());
    return themes.isEmpty() ? null : themes.get(0);
  }

  @Nonnull
  private List<Theme> themes(final String idQuery, final Object... args) {
    // Each UUID from the id query becomes a full Theme through theme; an empty result gives an
    // empty list.
    return _jdbcTemplate.queryForList(idQuery, UUID.class, args).stream().map(this::theme).toList();
  }

  @Nonnull
  private Theme theme(final UUID id) {
    final Map<ThemeAttributeType, ThemeAttribute> attributes = new EnumMap<>(ThemeAttributeType.class);
    // Rows are applied in turn into the EnumMap, so a repeated attribute_type for one theme keeps
    // the last row's value.
    _jdbcTemplate.query("SELECT attribute_type, value FROM theme_attribute WHERE theme_id = ?", row -> {
      // valueOf throws IllegalArgumentException for a stored type name that no ThemeAttributeType
      // constant has, and that ends the whole lookup.
      final ThemeAttributeType type = ThemeAttributeType.valueOf(row.getString("attribute_type"));
      attributes.put(type, new ThemeAttribute(type, row.getString("value")));
    }, id);
    return new Theme(new ThemeId(id), attributes);
  }
}
