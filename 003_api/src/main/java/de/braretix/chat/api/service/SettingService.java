package de.braretix.chat.api.service;

import com.google.common.collect.ImmutableList;

import de.braretix.chat.api.model.Setting;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.joda.time.DateTime;

/**
 * Service to generate settings.
 */
@ParametersAreNonnullByDefault
public interface SettingService {

  /**
   * Returns the available settings.
   *
   * @return an immutable list of the available settings
   */
  @Nonnull
  ImmutableList<Setting> settings();

  /**
   * Returns the available settings.
   *
   * @param time the time to check whether a setting is visible/active
   * @return an immutable list of the available settings
   */
  @Nonnull
  ImmutableList<Setting> settings(DateTime time);
}
