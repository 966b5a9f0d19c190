package de.braretix.onx.common.presentation.server.util;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;

/**
 * Sends the browser into the app shell (the HTML scaffold), at a history token if one is given.
 */
public final class RedirectUtil {

  private static final String APP_PATH = "/html";

  private RedirectUtil() {
  }

  @Nonnull
  public static ModelAndView redirectToToken(@Nonnull final HttpServletRequest request,
      @Nonnull final HttpServletResponse response, @Nullable final Object token) {
    // A null token redirects to the shell alone. Otherwise the token becomes the fragment, so
    // token "x" gives "redirect:/html#x".
    return new ModelAndView("redirect:" + APP_PATH + (token == null ? "" : "#" + token));
  }
}
