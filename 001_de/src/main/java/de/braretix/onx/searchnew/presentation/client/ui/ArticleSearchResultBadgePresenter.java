/*
 * Fills a search result badge view for one wiki article. The constructor first lets the base
 * presenter create the view and set up voting and tracking state. It then pushes into that view an
 * icon link, a highlighted title link, a link to the containing wiki, the relative modification
 * date and the "found in" field list. The icon and the title both target the history token built
 * by token(), so changing that route moves both links. Labels for the "found in" entries come from
 * the nested resolver enum.
 */
package de.braretix.onx.searchnew.presentation.client.ui;

import com.ellebex.toro.client.mediator.I18nMediator;
import com.ellebex.toro.common.presentation.ui.HTMLUtil;
import com.github.gwtbootstrap.client.ui.constants.IconType;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.InlineHyperlink;

import de.braretix.onx.common.presentation.client.ClientFactory;
import de.braretix.onx.common.presentation.client.FieldNameResolver;
import de.braretix.onx.common.presentation.client.ui.JCIconOnlyAnchor;
import de.braretix.onx.common.shared.model.BadgeField;
import de.braretix.onx.searchnew.presentation.client.SearchTrackingInfo;
import de.braretix.onx.searchnew.shared.model.ArticleSearchResultBadgeModel;
import de.braretix.onx.searchnew.shared.model.WikiInfo;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class ArticleSearchResultBadgePresenter extends BaseSearchResultBadgePresenter {

    /**
     * Every setter below writes into _view, which exists only once the base constructor has asked
     * the search factory for it.
     */
    public ArticleSearchResultBadgePresenter(final ClientFactory clientFactory, final ArticleSearchResultBadgeModel articleSearchResultModel, final boolean displayParents, final boolean displayContextSwitch, final boolean displayVoting, @Nullable final SearchTrackingInfo searchTrackingInfo, @Nullable final String additionalOverlayStyleName) {
        super(clientFactory, displayContextSwitch, displayVoting, articleSearchResultModel.getId(), searchTrackingInfo, additionalOverlayStyleName);
        setIcon(articleSearchResultModel);
        setTitle(articleSearchResultModel);
        setParent(articleSearchResultModel);
        // The caller's flag toggles the parent area whether or not setParent supplied a widget,
        // since a model without wiki info leaves no parent widget at all.
        _view.setParentEnabled(displayParents);
        setLastChangeDate(articleSearchResultModel.getModifyDate());
        _view.addFoundIn(articleSearchResultModel.getFoundInFields(), ArticleFieldNameResolver.INSTANCE);
    }

    private void setTitle(final ArticleSearchResultBadgeModel articleSearchResultBadgeModel) {
        final FlowPanel titleWidget = new FlowPanel();
        final String targetHistoryToken = token(articleSearchResultBadgeModel);
        final String name = articleSearchResultBadgeModel.getName();
        // With a null name no title widget is handed to the view, and the empty panel is simply
        // dropped.
        if (name != null) {
            final InlineHyperlink link = new InlineHyperlink(name, targetHistoryToken);
            // The plain link text given to the constructor is overwritten with the HTML that
            // highlightedHtmlEscape builds from the same name. The tooltip instead uses the name
            // with its highlight tags removed.
            link.setHTML(HTMLUtil.highlightedHtmlEscape(name));
            link.setTitle(HTMLUtil.removeHighlightTag(name));
            titleWidget.add(link);
            _view.setTitleWidget(titleWidget);
        }
    }

    private void setParent(final ArticleSearchResultBadgeModel articleSearchResultBadgeModel) {
        final FlowPanel parentWidget = new FlowPanel();

        final WikiInfo wikiInfo = articleSearchResultBadgeModel.getWikiInfo();
        if (wikiInfo != null) {
            // The parent link routes to /wiki/wikis/ followed by the wiki id and shows the wiki's
            // name as its text.
            final InlineHyperlink link = new InlineHyperlink(wikiInfo.getWikiName(), "/wiki/wikis/" + wikiInfo.getWikiId());
            parentWidget.add(link);
            _view.setParentWidget(parentWidget);
        }
    }

    @Nonnull
    private String token(final ArticleSearchResultBadgeModel articleSearchResultBadgeModel) {
        // The id is appended to the route through string concatenation. The same token feeds both
        // the icon anchor and the title link.
        return "/wiki/articles/" + articleSearchResultBadgeModel.getId();
    }

    private void setIcon(final ArticleSearchResultBadgeModel articleSearchResultBadgeModel) {
        final JCIconOnlyAnchor icon = new JCIconOnlyAnchor(IconType.FILE_TEXT, token(articleSearchResultBadgeModel));
        icon.addStyleName("action");
        icon.addStyleName("badgeIcon");
        icon.addStyleName("app-wiki-color");
        // The tooltip reuses the title's stripped name, so the icon and title show the same hover
        // text.
        icon.setTitle(HTMLUtil.removeHighlightTag(articleSearchResultBadgeModel.getName()));
        _view.setIconWidget(icon);
    }

    /**
     * Maps badge field names to their "found in" labels. Only "content" gets a translated label,
     * and every other name yields an empty string.
     */
    enum ArticleFieldNameResolver implements FieldNameResolver {
        INSTANCE;

        @Override
        public String resolveFieldName(final BadgeField field) {
            switch (field.getName()) {
                case "content":
                    return I18nMediator.SEARCH.articleContent();
                default:
                    return "";
            }
        }

    }
}
