/*
 * Builds the badge of a wiki search result on top of the base badge presenter. Icon and title both
 * link to the wiki's path built from its id. The presenter fills the inherited view with the icon,
 * the title, the last change date and whether a parent is shown, in the same way as the other
 * badge presenters.
 */
package de.braretix.onx.searchnew.presentation.client.ui;

import com.ellebex.toro.common.presentation.ui.HTMLUtil;
import com.github.gwtbootstrap.client.ui.constants.IconType;
import com.google.gwt.user.client.ui.InlineHyperlink;

import de.braretix.onx.common.presentation.client.ClientFactory;
import de.braretix.onx.common.presentation.client.ui.JCIconOnlyAnchor;
import de.braretix.onx.searchnew.presentation.client.SearchTrackingInfo;
import de.braretix.onx.searchnew.shared.model.WikiSearchResultBadgeModel;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The badge of a wiki: icon and name link to the wiki (the wiki app's page).
 */
@ParametersAreNonnullByDefault
public class WikiSearchResultBadgePresenter extends BaseSearchResultBadgePresenter {

  public WikiSearchResultBadgePresenter(final ClientFactory clientFactory, final WikiSearchResultBadgeModel model,
      final boolean displayParents, final boolean displayContextSwitch, final boolean displayVoting,
      @Nullable final SearchTrackingInfo searchTrackingInfo, @Nullable final String additionalOverlayStyleName) {
    // Passing the wiki's id to the base presenter ties selection and voting to this result.
    super(clientFactory, displayContextSwitch, displayVoting, model.getId(), searchTrackingInfo, additionalOverlayStyleName);
    // For example, an id rendering as "17" gives "/wiki/wikis/17"; icon and title both use it.
    final String token = "/wiki/wikis/" + model.getId();
    final JCIconOnlyAnchor icon = new JCIconOnlyAnchor(IconType.BOOK, token);
    icon.addStyleName("action");
    icon.addStyleName("badgeIcon");
    // Gives the icon the wiki app's color on top of the common badge icon styles.
    icon.addStyleName("app-wiki-color");
    // Plain-text tooltip: the highlight tags are removed from the name.
    icon.setTitle(HTMLUtil.removeHighlightTag(model.getName()));
    _view.setIconWidget(icon);
    // The title keeps the search highlighting while the rest of the name is escaped.
    _view.setTitleWidget(new InlineHyperlink(HTMLUtil.highlightedHtmlEscape(model.getName()), token));
    setLastChangeDate(model.getModifyDate());
    _view.setParentEnabled(displayParents);
  }
}
