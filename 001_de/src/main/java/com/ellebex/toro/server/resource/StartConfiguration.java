package com.ellebex.toro.server.resource;

import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.json.JSONObject;

import com.google.common.base.Optional;

import de.braretix.onx.common.presentation.shared.config.BooleanStartConfigurationField;
import de.braretix.onx.common.presentation.shared.config.OptionalEntityIdStartConfigurationField;
import de.braretix.onx.common.presentation.shared.config.StringStartConfigurationField;

/**
 * The start configuration of the client: the values of the start configuration fields, by the
 * fields' names, which the shell page embeds as JSON. An absent entity id is null.
 */
@ParametersAreNonnullByDefault
public class StartConfiguration {

  /**
   * Keys are the fields' names; setting a field again replaces its earlier value.
   */
  private final Map<String, Object> _values = new TreeMap<>();

  public void set(final StringStartConfigurationField field, final String value) {
    _values.put(field.name(), value);
  }

  public void set(final BooleanStartConfigurationField field, final boolean value) {
    _values.put(field.name(), value);
  }

  public void set(final OptionalEntityIdStartConfigurationField field, final Optional<?> value) {
    // An absent id is stored as JSONObject.NULL, so the JSON writes null instead of dropping the
    // key.
    _values.put(field.name(), value.isPresent() ? value.get().toString() : JSONObject.NULL);
  }

  /** The JSON object of the values; "&lt;/" is written "&lt;\/" so it can stand in a script tag. */
  @Nonnull
  public String toJson() {
    return new JSONObject(_values).toString();
  }
}
