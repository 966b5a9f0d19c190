/*
 * Fills a search result badge view for one chat. The constructor builds a single history token
 * from "/chat/" plus the chat id. That token serves both the icon anchor and the title link, and
 * the constructor then sets the modification date and the parent flag. No parent widget is ever
 * supplied for chats.
 */
package de.braretix.onx.searchnew.presentation.client.ui;

import com.ellebex.toro.client.mediator.I18nMediator;
import com.ellebex.toro.common.presentation.ui.HTMLUtil;
import com.github.gwtbootstrap.client.ui.constants.IconType;
import com.google.gwt.user.client.ui.InlineHyperlink;

import de.braretix.onx.common.presentation.client.ClientFactory;
import de.braretix.onx.common.presentation.client.ui.JCIconOnlyAnchor;
import de.braretix.onx.searchnew.presentation.client.SearchTrackingInfo;
import de.braretix.onx.searchnew.shared.model.ChatSearchResultBadgeModel;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class ChatSearchResultBadgePresenter extends BaseSearchResultBadgePresenter {

    /**
     * Kept in a field because setTitle reads the model after the constructor has stored it.
     */
    private final ChatSearchResultBadgeModel _model;
    private final String _targetHistoryToken;

    public ChatSearchResultBadgePresenter(final ClientFactory clientFactory, final ChatSearchResultBadgeModel chatSearchResultBadgeModel, @SuppressWarnings("unused") @Nullable final String searchString, final boolean displayParents, final boolean displayContextSwitch, final boolean displayVoting, @Nullable final SearchTrackingInfo searchTrackingInfo, @Nullable final String additionalOverlayStyleName) {
        super(clientFactory, displayContextSwitch, displayVoting, chatSearchResultBadgeModel.getId(), searchTrackingInfo, additionalOverlayStyleName);

        _model = chatSearchResultBadgeModel;
        // Must be assigned before setIcon and setTitle run, because both read it.
        _targetHistoryToken = "/chat/" + chatSearchResultBadgeModel.getId();

        setIcon(IconType.COMMENTS);
        setTitle();
        setLastChangeDate(_model.getModifyDate());
        _view.setParentEnabled(displayParents);
    }

    private void setTitle() {
        // The escaped, highlighted name is passed straight in as the link text. The view always
        // receives a title widget, with no separate tooltip.
        _view.setTitleWidget(new InlineHyperlink(HTMLUtil.highlightedHtmlEscape(_model.getName()), _targetHistoryToken));
    }

    private void setIcon(final IconType iconType) {
        final JCIconOnlyAnchor icon = new JCIconOnlyAnchor(iconType, _targetHistoryToken);
        icon.addStyleName("action");
        icon.addStyleName("badgeIcon");
        icon.addStyleName("chat");
        icon.addStyleName("app-chat-color");
        // The tooltip is the localized chat label rather than the result's own name.
        icon.setTitle(I18nMediator.CHAT.chat());
        _view.setIconWidget(icon);
    }
}
