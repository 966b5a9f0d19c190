/*
 * Builds the badge of a person search result on top of the base badge presenter. The profile token
 * is computed once, and both the icon and the title link point to it. The presenter then fills the
 * view it inherits with the icon, the title, the last change date and whether a parent is shown.
 */
package de.braretix.onx.searchnew.presentation.client.ui;

import com.ellebex.toro.common.presentation.ui.HTMLUtil;
import com.github.gwtbootstrap.client.ui.constants.IconType;
import com.google.gwt.user.client.ui.InlineHyperlink;

import de.braretix.onx.common.presentation.client.ClientFactory;
import de.braretix.onx.common.presentation.client.ui.JCIconOnlyAnchor;
import de.braretix.onx.container.presentation.client.ui.ReactProfileComponent;
import de.braretix.onx.searchnew.presentation.client.SearchTrackingInfo;
import de.braretix.onx.searchnew.shared.model.PersonSearchResultBadgeModel;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The badge of a person: icon and name link to the person's profile.
 */
@ParametersAreNonnullByDefault
public class PersonSearchResultBadgePresenter extends BaseSearchResultBadgePresenter {

  @SuppressWarnings("unused")
  public PersonSearchResultBadgePresenter(final ClientFactory clientFactory, final PersonSearchResultBadgeModel model,
      final boolean displayPublicationDate, final boolean displayEntityMemberInfo, final boolean displayParents,
      final boolean displayContextSwitch, final boolean displayVoting, @Nullable final SearchTrackingInfo searchTrackingInfo,
      @Nullable final String additionalOverlayStyleName) {
    // The base presenter gets the person's id and the tracking info, so selecting and voting on
    // this badge are tracked against this result.
    super(clientFactory, displayContextSwitch, displayVoting, model.getId(), searchTrackingInfo, additionalOverlayStyleName);
    // Icon and title share this one profile token, so both lead to the same page.
    final String token = ReactProfileComponent.token(model.getId());
    final JCIconOnlyAnchor icon = new JCIconOnlyAnchor(IconType.USER, token);
    icon.addStyleName("action");
    icon.addStyleName("badgeIcon");
    // The tooltip uses the name with its highlight tags removed, so it shows plain text.
    icon.setTitle(HTMLUtil.removeHighlightTag(model.getName()));
    _view.setIconWidget(icon);
    // The title keeps the search highlighting and escapes the rest of the name.
    _view.setTitleWidget(new InlineHyperlink(HTMLUtil.highlightedHtmlEscape(model.getName()), token));
    setLastChangeDate(model.getModifyDate());
    // Whether the parent part of the view is shown follows displayParents.
    _view.setParentEnabled(displayParents);
  }
}
