/*
 * Builds the search-result badge for a news post: a comments icon, a title link to the post's
 * token, the last change date and, when the model has a channel title, a link to the owning
 * channel as the parent. The model and token are kept in fields because setTitle reads them rather
 * than taking parameters.
 */
package de.braretix.onx.searchnew.presentation.client.ui;

import com.ellebex.toro.client.mediator.I18nMediator;
import com.ellebex.toro.common.presentation.ui.HTMLUtil;
import com.github.gwtbootstrap.client.ui.constants.IconType;
import com.google.gwt.user.client.ui.InlineHyperlink;

import de.braretix.onx.common.presentation.client.ClientFactory;
import de.braretix.onx.common.presentation.client.ui.JCIconOnlyAnchor;
import de.braretix.onx.searchnew.presentation.client.SearchTrackingInfo;
import de.braretix.onx.searchnew.shared.model.NewsPostSearchResultBadgeModel;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class NewsPostSearchResultBadgePresenter extends BaseSearchResultBadgePresenter {

    private final NewsPostSearchResultBadgeModel _model;
    private final String _targetHistoryToken;

    public NewsPostSearchResultBadgePresenter(final ClientFactory clientFactory, final NewsPostSearchResultBadgeModel model,
                                              @Nullable final String searchString, final boolean displayParents, boolean displayContextSwitch, final boolean displayVote,
                                              @Nullable SearchTrackingInfo searchTrackingInfo, @Nullable String customClassName) {
        super(clientFactory, displayContextSwitch, displayVote, model.getId(), searchTrackingInfo, customClassName);
        _model = model;
        // A post with id 42 gives "/snowball/posts/42", the same path the suggestion visitor
        // builds.
        _targetHistoryToken = "/snowball/posts/" + _model.getId().getId();

        setIcon(IconType.COMMENTS);
        setTitle();
        setLastChangeDate(_model.getModifyDate());
        // The parent area is enabled while the channel link is added. Its final state is set by
        // displayParents afterwards, so the link is attached even when the area ends up disabled.
        this._view.setParentEnabled(true);
        // Without a channel title, no parent widget is set, and the link text and tooltip are both
        // the channel title.
        if (model.getChannelTitle() != null) {
            InlineHyperlink parentLink = new InlineHyperlink(_model.getChannelTitle(), "/snowball/channel/" + _model.getChannelId().getId());
            parentLink.setTitle(_model.getChannelTitle());
            _view.setParentWidget(parentLink);
        }
        this._view.setParentEnabled(displayParents);
    }

    private void setTitle() {
        _view.setTitleWidget(new InlineHyperlink(HTMLUtil.highlightedHtmlEscape(_model.getName()), _targetHistoryToken));
    }

    private void setIcon(final IconType iconType) {
        // The icon gets an empty target token rather than the post token. Its tooltip is the
        // localized microblog posting label, not the post's name.
        final JCIconOnlyAnchor icon = new JCIconOnlyAnchor(iconType, "");
        icon.addStyleName("action");
        icon.addStyleName("badgeIcon");
        icon.addStyleName("news");
        icon.addStyleName("app-news-color");
        icon.setTitle(I18nMediator.WORKSTREAM.microblogPosting());
        _view.setIconWidget(icon);
    }

}
