/*
 * Fills a search result badge view for one wiki chapter. The constructor lets the base presenter
 * create the view, then sets a bookmark icon link, a highlighted title link, a link to the
 * containing wiki and the relative modification date. The icon and title share the history token
 * built by token(), so one route change moves both. Unlike the article badge, no "found in" fields
 * are added here, so the view receives no field labels for chapters.
 */
package de.braretix.onx.searchnew.presentation.client.ui;

import com.ellebex.toro.common.presentation.ui.HTMLUtil;
import com.github.gwtbootstrap.client.ui.constants.IconType;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.InlineHyperlink;

import de.braretix.onx.common.presentation.client.ClientFactory;
import de.braretix.onx.common.presentation.client.ui.JCIconOnlyAnchor;
import de.braretix.onx.searchnew.presentation.client.SearchTrackingInfo;
import de.braretix.onx.searchnew.shared.model.ChapterSearchResultBadgeModel;
import de.braretix.onx.searchnew.shared.model.WikiInfo;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class ChapterSearchResultBadgePresenter extends BaseSearchResultBadgePresenter {

    public ChapterSearchResultBadgePresenter(final ClientFactory clientFactory, final ChapterSearchResultBadgeModel chapterSearchResultModel, final boolean displayParents, final boolean displayContextSwitch, final boolean displayVoting, @Nullable final SearchTrackingInfo searchTrackingInfo, @Nullable final String additionalOverlayStyleName) {
        super(clientFactory, displayContextSwitch, displayVoting, chapterSearchResultModel.getId(), searchTrackingInfo, additionalOverlayStyleName);
        setIcon(chapterSearchResultModel);
        setTitle(chapterSearchResultModel);
        setParent(chapterSearchResultModel);
        // This applies the caller's flag even when no parent widget was set, which happens when
        // the model has no wiki info.
        _view.setParentEnabled(displayParents);
        setLastChangeDate(chapterSearchResultModel.getModifyDate());
    }

    private void setTitle(final ChapterSearchResultBadgeModel chapterSearchResultBadgeModel) {
        final FlowPanel titleWidget = new FlowPanel();
        final String targetHistoryToken = token(chapterSearchResultBadgeModel);
        final String name = chapterSearchResultBadgeModel.getName();
        // When the name is null the view gets no title widget, and the empty panel is discarded.
        if (name != null) {
            final InlineHyperlink link = new InlineHyperlink(name, targetHistoryToken);
            // The link's plain text is replaced by the HTML built from the name, while its tooltip
            // carries the name with highlight tags stripped.
            link.setHTML(HTMLUtil.highlightedHtmlEscape(name));
            link.setTitle(HTMLUtil.removeHighlightTag(name));
            titleWidget.add(link);
            _view.setTitleWidget(titleWidget);
        }
    }

    private void setParent(final ChapterSearchResultBadgeModel chapterSearchResultBadgeModel) {
        final FlowPanel parentWidget = new FlowPanel();

        final WikiInfo wikiInfo = chapterSearchResultBadgeModel.getWikiInfo();
        if (wikiInfo != null) {
            // The parent link routes to /wiki/wikis/ followed by the wiki id and shows the wiki's
            // name as its text.
            final InlineHyperlink link = new InlineHyperlink(wikiInfo.getWikiName(), "/wiki/wikis/" + wikiInfo.getWikiId());
            parentWidget.add(link);
            _view.setParentWidget(parentWidget);
        }
    }

    @Nonnull
    private String token(final ChapterSearchResultBadgeModel chapterSearchResultBadgeModel) {
        // The chapter id is appended by string concatenation, and the resulting token drives both
        // the icon and the title.
        return "/wiki/chapters/" + chapterSearchResultBadgeModel.getId();
    }

    private void setIcon(final ChapterSearchResultBadgeModel chapterSearchResultBadgeModel) {
        final JCIconOnlyAnchor icon = new JCIconOnlyAnchor(IconType.BOOKMARK, token(chapterSearchResultBadgeModel));
        icon.addStyleName("action");
        icon.addStyleName("badgeIcon");
        icon.addStyleName("app-wiki-color");
        icon.setTitle(HTMLUtil.removeHighlightTag(chapterSearchResultBadgeModel.getName()));
        _view.setIconWidget(icon);
    }
}
