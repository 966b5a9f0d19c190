package de.braretix.onx.common.presentation.client;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * History tokens of pages that outside apps show.
 */
@ParametersAreNonnullByDefault
public final class LinkUtil {

  private LinkUtil() {
  }

  /**
   * The news app's page of a post, as the news search badges link their posts:
   * "/snowball/posts/&lt;postId&gt;".
   */
  @Nonnull
  public static String getLinkToNewsPost(final String postId) {
    // The id is appended unchanged, so it must already fit a path segment.
    return "/snowball/posts/" + postId;
  }
}
