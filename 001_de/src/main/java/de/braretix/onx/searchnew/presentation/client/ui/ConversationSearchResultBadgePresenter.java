/*
 * Fills a search result badge view for one conversation. Its history token comes from
 * NgConversationHandler.messageSearchToken, built from the conversation id and the optional search
 * string. That token serves both the icon anchor and the title link. The constructor also sets the
 * modification date and a "found in" list whose labels come from the resolver field, then applies
 * the parent flag. No parent widget is set.
 */
package de.braretix.onx.searchnew.presentation.client.ui;

import com.ellebex.toro.client.mediator.I18nMediator;
import com.ellebex.toro.common.presentation.ui.HTMLUtil;
import com.github.gwtbootstrap.client.ui.constants.IconType;
import com.google.gwt.user.client.ui.InlineHyperlink;

import de.braretix.onx.common.presentation.client.ClientFactory;
import de.braretix.onx.common.presentation.client.FieldNameResolver;
import de.braretix.onx.common.presentation.client.ui.JCIconOnlyAnchor;
import de.braretix.onx.common.shared.model.BadgeField;
import de.braretix.onx.conversation.presentation.client.NgConversationHandler;
import de.braretix.onx.searchnew.presentation.client.SearchTrackingInfo;
import de.braretix.onx.searchnew.shared.model.ConversationSearchResultBadgeModel;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class ConversationSearchResultBadgePresenter extends BaseSearchResultBadgePresenter {

    private final ConversationSearchResultBadgeModel _model;
    private final String _targetHistoryToken;
    /**
     * Field initializers run after super() and before the constructor body, so this resolver
     * exists by the time setFoundInFields uses it. Only "content" and "participants" get labels;
     * any other name gives an empty string.
     */
    private final FieldNameResolver _conversationFieldNameResolver = new FieldNameResolver() {
        @Override
        public String resolveFieldName(final BadgeField field) {
            if ("content".equals(field.getName())) {
                return I18nMediator.CHAT.messages();
            }
            if ("participants".equals(field.getName())) {
                return I18nMediator.CHAT.participants();
            }
            return "";
        }
    };

    public ConversationSearchResultBadgePresenter(final ClientFactory clientFactory, final ConversationSearchResultBadgeModel conversationSearchResultBadgeModel, @Nullable final String searchString, final boolean displayParents, final boolean displayContextSwitch, final boolean displayVoting, @Nullable final SearchTrackingInfo searchTrackingInfo, @Nullable final String additionalOverlayStyleName) {
        super(clientFactory, displayContextSwitch, displayVoting, conversationSearchResultBadgeModel.getId(), searchTrackingInfo, additionalOverlayStyleName);
        _model = conversationSearchResultBadgeModel;
        // Assigned before setIcon and setTitle, which both read it. The search string may be null
        // and is passed on unchanged.
        _targetHistoryToken = NgConversationHandler.messageSearchToken(_model.getId(), searchString);
        setIcon(IconType.COMMENTS);
        setTitle();
        setLastChangeDate(_model.getModifyDate());
        setFoundInFields();
        _view.setParentEnabled(displayParents);
    }

    private void setFoundInFields() {
        _view.addFoundIn(_model.getFoundInFields(), _conversationFieldNameResolver);
    }

    private void setTitle() {
        // The view always receives a title widget, whose link text is the escaped, highlighted
        // conversation name.
        _view.setTitleWidget(new InlineHyperlink(HTMLUtil.highlightedHtmlEscape(_model.getName()), _targetHistoryToken));
    }

    private void setIcon(final IconType iconType) {
        final JCIconOnlyAnchor icon = new JCIconOnlyAnchor(iconType, _targetHistoryToken);
        icon.addStyleName("action");
        icon.addStyleName("badgeIcon");
        // The "conversation" style is paired with the chat color class, so these badges are
        // colored like chat results.
        icon.addStyleName("conversation");
        icon.addStyleName("app-chat-color");
        // The tooltip shows the localized chat label, not the conversation's name.
        icon.setTitle(I18nMediator.CHAT.chat());
        _view.setIconWidget(icon);
    }
}
