package de.braretix.onx.news.business;

import javax.annotation.Nonnull;

import jsinterop.annotations.JsFunction;

/**
 * Handed to the news app as a function: the history token of a post's page.
 */
@JsFunction
@FunctionalInterface
public interface LinkToPost {

  /**
   * @param postId the post's id as the news app has it
   */
  @Nonnull
  String link(String postId);
}
