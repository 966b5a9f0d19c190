package de.braretix.context.api.model;

import java.util.Map;

import javax.annotation.Nonnull;

import com.google.common.collect.ImmutableMap;

/**
 * The colours of the apps in the context bar, by app id; the pages get it as JSON.
 */
public class ContextTheme {

  private final ImmutableMap<String, String> _appColors;

  public ContextTheme(@Nonnull final Map<String, String> appColors) {
    // copyOf detaches the colours from the caller's map and keeps its order; a null key or value
    // throws.
    _appColors = ImmutableMap.copyOf(appColors);
  }

  @Nonnull
  public ImmutableMap<String, String> getAppColors() {
    return _appColors;
  }
}
