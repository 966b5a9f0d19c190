package de.braretix.onx.news.business;

import javax.annotation.Nonnull;

import jsinterop.annotations.JsFunction;

/**
 * Handed to the news app as a function: the history token of a news channel's page.
 */
@JsFunction
@FunctionalInterface
public interface LinkToChannel {

  /**
   * @param channelId the channel's id as the news app has it, such as "ENTITY,7"
   */
  @Nonnull
  String link(String channelId);
}
