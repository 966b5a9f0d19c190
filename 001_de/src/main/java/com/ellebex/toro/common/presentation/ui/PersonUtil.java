package com.ellebex.toro.common.presentation.ui;

import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.InlineHyperlink;
import com.google.gwt.user.client.ui.Widget;

import de.braretix.onx.common.presentation.client.ClientFactory;
import de.braretix.onx.common.shared.model.ProfileId;
import de.braretix.onx.container.presentation.client.ui.ReactProfileComponent;
import de.braretix.onx.person.shared.model.PersonTeaserModel;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Names of persons and links to their profiles.
 */
@ParametersAreNonnullByDefault
public final class PersonUtil {

  /** Whether a profile link opens the person's popup on hovering. */
  public enum PopupOption {
    WITH_POPUP,
    WITHOUT_POPUP
  }

  private PersonUtil() {
  }

  @Nonnull
  public static String fullName(final PersonTeaserModel person) {
    return person.getFullName();
  }

  /** @return a link to the person's profile */
  @Nonnull
  public static SafeHtml profileLinkAsHtml(final PersonTeaserModel person) {
    // Both the token and the name are escaped before the string is trusted as HTML, e.g. "&" in a
    // name becomes "&amp;".
    return SafeHtmlUtils.fromTrustedString("<a href=\"#" + SafeHtmlUtils.htmlEscape(token(person)) + "\">"
        + SafeHtmlUtils.htmlEscape(fullName(person)) + "</a>");
  }

  /** @return a link to the person's profile (the people app shows no popup here) */
  @Nonnull
  @SuppressWarnings("unused")
  public static Widget profileLink(final PersonTeaserModel person, final ClientFactory clientFactory,
      final PopupOption popupOption) {
    // InlineHyperlink sets the history token itself, so the link moves within the app without
    // reloading the page.
    return new InlineHyperlink(fullName(person), token(person));
  }

  private static String token(final PersonTeaserModel person) {
    // The profile token is built from the person's id, wrapped as a ProfileId.
    return ReactProfileComponent.token(new ProfileId(person.getId().getId()));
  }
}
