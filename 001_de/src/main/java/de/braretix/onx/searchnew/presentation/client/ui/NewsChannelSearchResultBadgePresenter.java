/*
 * Builds the search-result badge for a news channel. An RSS icon and the title link both point to
 * the channel's token. After them the last change date is set, and the parent area is switched on
 * or off by the flag alone, since no parent widget is supplied here.
 */
package de.braretix.onx.searchnew.presentation.client.ui;

import com.ellebex.toro.common.presentation.ui.HTMLUtil;
import com.github.gwtbootstrap.client.ui.constants.IconType;
import com.google.gwt.user.client.ui.InlineHyperlink;

import de.braretix.onx.common.presentation.client.ClientFactory;
import de.braretix.onx.common.presentation.client.ui.JCIconOnlyAnchor;
import de.braretix.onx.searchnew.presentation.client.SearchTrackingInfo;
import de.braretix.onx.searchnew.shared.model.NewsChannelSearchResultBadgeModel;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class NewsChannelSearchResultBadgePresenter extends BaseSearchResultBadgePresenter {

    public NewsChannelSearchResultBadgePresenter(final ClientFactory clientFactory, final NewsChannelSearchResultBadgeModel model,
                                                 @Nullable final String searchString, final boolean displayParents, boolean withContextSwitch, final boolean displayVote,
                                                 @Nullable SearchTrackingInfo searchTrackingInfo, @Nullable String customClassName) {
        super(clientFactory, withContextSwitch, displayVote, model.getId(), searchTrackingInfo, customClassName);
        // Built like the channel token in the suggestion visitor: id 7 gives
        // "/snowball/channel/7".
        final String targetHistoryToken = "/snowball/channel/" + model.getId().getId();
        final String title = model.getName();
        // The raw name serves as the icon tooltip and, once escaped with its highlighting, as the
        // link text.
        setIcon(title, targetHistoryToken);
        setTitle(title, targetHistoryToken);
        this.setLastChangeDate(model.getModifyDate());
        this._view.setParentEnabled(displayParents);
    }

    private void setTitle(final String title, final String targetToken) {
        // Unlike the drive badge, the link gets no separate tooltip with highlight tags removed.
        _view.setTitleWidget(new InlineHyperlink(HTMLUtil.highlightedHtmlEscape(title), targetToken));
    }

    private void setIcon(final String title, final String targetToken) {
        // The icon navigates to the same token as the title. The four style names place it as a
        // news-colored badge icon.
        final JCIconOnlyAnchor icon = new JCIconOnlyAnchor(IconType.RSS, targetToken);
        icon.addStyleName("action");
        icon.addStyleName("badgeIcon");
        icon.addStyleName("news");
        icon.addStyleName("app-news-color");
        icon.setTitle(title);
        _view.setIconWidget(icon);
    }

}
