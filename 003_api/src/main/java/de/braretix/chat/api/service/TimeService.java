/*
 * Supplies the current time as a Joda DateTime, used to date setting changes.
 */
package de.braretix.chat.api.service;

import javax.annotation.Nonnull;

import org.joda.time.DateTime;

public interface TimeService {

  @Nonnull
  DateTime now();
}
