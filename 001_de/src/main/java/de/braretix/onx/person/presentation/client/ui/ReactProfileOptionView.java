/*
 * Renders profile actions as a Bootstrap toolbar holding an inline button group and a
 * vertical-ellipsis dropdown. Every option added through the addLink overloads becomes a NavLink
 * in the dropdown. Options not marked as extended also get a JCButton in the inline group, so they
 * appear in both places. The dropdown is appended to the toolbar when the first extended option
 * arrives. Start chat is inserted as the first inline button, and its presence colouring can be
 * updated later through a stored callback.
 */
package de.braretix.onx.person.presentation.client.ui;

import com.ellebex.toro.client.mediator.Callback;
import com.ellebex.toro.client.mediator.I18nMediator;
import com.github.gwtbootstrap.client.ui.ButtonGroup;
import com.github.gwtbootstrap.client.ui.ButtonToolbar;
import com.github.gwtbootstrap.client.ui.NavLink;
import com.github.gwtbootstrap.client.ui.base.HasIcon;
import com.github.gwtbootstrap.client.ui.base.IconAnchor;
import com.github.gwtbootstrap.client.ui.constants.IconType;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.HasAttachHandlers;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Widget;

import de.braretix.gwt.user.client.ui.JucoDropdownButton;
import de.braretix.onx.chat.shared.model.JabberPresence;
import de.braretix.onx.common.presentation.client.ui.ConfirmDialogOpeningClickHandler;
import de.braretix.onx.common.presentation.client.ui.DelegatingClickHandler;
import de.braretix.onx.common.presentation.client.ui.JCButton;
import de.braretix.onx.person.presentation.client.ui.component.ProfileOptionsView;
import de.braretix.onx.person.shared.i18n.ProfileConstants;
import de.braretix.onx.person.shared.i18n.ProfileMessages;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class ReactProfileOptionView
    extends Composite
    implements ProfileOptionsView
{
    /**
     * Holds a closure over the start-chat button so later presence updates can restyle that
     * specific button.
     */
    @ParametersAreNonnullByDefault
    private interface UpdatePresenceCallback
    {
        void updatePresence(final JabberPresence presence);
    }

    @ParametersAreNonnullByDefault
    private static final class MoreButton
        extends JucoDropdownButton
    {
        public MoreButton()
        {
            setIcon( IconType.ELLIPSIS_VERTICAL );
        }

        @Override
        protected IconAnchor createTrigger()
        {
            final IconAnchor trigger = super.createTrigger();
            // Removes the caret so the trigger shows only the ellipsis icon.
            trigger.setCaret( false );
            return trigger;
        }
    }

    private static final ProfileConstants PROFILE = I18nMediator.PROFILE;

    private static final ProfileMessages PROFILE_MSG = I18nMediator.PROFILE_MSG;

    private static final String CHAT_PRESENCE_ONLINE_STYLENAME = "chat-presence-online";
    private static final String CHAT_PRESENCE_OFFLINE_STYLENAME = "chat-presence-offline";

    private final ButtonGroup _buttonGroup = new ButtonGroup();

    private final MoreButton _moreButton = new MoreButton();

    private final ButtonToolbar _buttonToolbar = new ButtonToolbar();

    /**
     * Null until addStartChat runs with presence enabled; each such call replaces it with a
     * callback for the newest button.
     */
    private UpdatePresenceCallback _updatePresenceCallback;

    public ReactProfileOptionView()
    {
        _buttonToolbar.add( _buttonGroup );
        _buttonGroup.addStyleName( "profile-options-button-group" );
        _moreButton.addStyleName( "profile-options-more-button" );
        initWidget( _buttonToolbar );
    }

    @Override
    public void addPersonEdit(final String historyToken, final boolean annotatedAsExtended)
    {
        // Always passes true, so Edit Profile is placed only in the dropdown.
        addLink(null, PROFILE.editProfile(), historyToken, true);
    }

    @Override
    public void addAdminDeleteWithoutPassword(final Callback selected, final String fullName, final boolean annotatedAsExtended)
    {
        // The confirm dialog is built with the person's full name, and the callback runs only
        // after the user confirms.
        addLink(PROFILE.deletePerson(), new ConfirmDialogOpeningClickHandler(PROFILE_MSG.deleteAccountQuestion(fullName), selected), true);
    }

    @Override
    public void addAdminBlockProfile(final Callback selected, final boolean personIsBlocked, final boolean annotatedAsExtended)
    {
        // One action toggles: the label shows the opposite of the current blocked state.
        final String linkText = (personIsBlocked ? PROFILE.unblockPerson() : PROFILE.blockPerson());
        addLink(linkText, new DelegatingClickHandler(selected), true);
    }

    @Override
    public void addAdminActivateProfile(final Callback selected, final boolean personIsActive)
    {
        final String linkText = (personIsActive ? PROFILE.deactivatePerson() : PROFILE.activatePerson());
        addLink(linkText, new DelegatingClickHandler(selected), true);
    }

    @Override
    public void addRemoveContact(final Callback selected, final boolean annotatedAsExtended)
    {
        // Rendered inline with an OK icon and the contact label, which marks an existing contact;
        // clicking asks for confirmation before removing it.
        addLink(IconType.OK, PROFILE.contact(), new ConfirmDialogOpeningClickHandler(PROFILE.reallyRemoveContact(), selected), false);
    }

    @Override
    public void addRemoveInvitation(final Callback selected, final boolean annotatedAsExtended)
    {
        addLink(PROFILE.removeContactRequest(), new ConfirmDialogOpeningClickHandler(PROFILE.reallyRemoveContactRequest(), selected), false);
    }

    @Override
    public void addAcceptInvitation(final Callback selected, final boolean annotatedAsExtended)
    {
        addLink(PROFILE.acceptInvitation(), new DelegatingClickHandler(selected), false);
    }

    @Override
    public void addDeclineInvitation(final Callback selected, final boolean annotatedAsExtended)
    {
        addLink(PROFILE.declineInvitation(), new DelegatingClickHandler(selected), false);
    }

    @Override
    public void addContact(final Callback selected, final boolean annotatedAsExtended)
    {
        addLink(PROFILE.inviteAsContact(), new DelegatingClickHandler(selected), false);
    }

    @Override
    public void addEditAccount(final String token, final boolean annotatedAsExtended)
    {
        addLink(null, PROFILE.editAccountSettings(), token, true);
    }

    @Override
    public void addStartChat(final Callback selected, final JabberPresence presence, final boolean annotatedAsExtended, final boolean presenceDisabled)
    {
        final ClickHandler startChatHandler = new DelegatingClickHandler(selected);
        final JCButton startChat;
        // With presence disabled, the chat button has no icon and no presence styling, and no
        // update callback is stored.
        if (presenceDisabled)
        {
            startChat = new JCButton(PROFILE.startChat(), null, startChatHandler);
        }
        else
        {
            startChat = new JCButton(PROFILE.startChat(), IconType.CIRCLE, startChatHandler);
            startChat.addStyleName("chat-presence");
            setPresence(startChat, presence);
            // updateJabberPresence later reaches this button through the stored callback.
            _updatePresenceCallback = jabberPresence -> setPresence(startChat, jabberPresence);
        }
        // Inserted at index 0 so the chat button comes before all other inline buttons. The
        // addLink call below passes true, so the chat action is also added to the dropdown.
        _buttonGroup.insert(startChat, 0);
        addLink(PROFILE.startChat(), startChatHandler, true);
    }

    private void setPresence(final Widget element, final JabberPresence presence)
    {
        // Exactly one of the two style names is set. Any presence other than ONLINE, null
        // included, counts as offline.
        element.setStyleName(CHAT_PRESENCE_ONLINE_STYLENAME, presence == JabberPresence.ONLINE);
        element.setStyleName(CHAT_PRESENCE_OFFLINE_STYLENAME, presence != JabberPresence.ONLINE);
    }

    @Override
    public void updateJabberPresence(final JabberPresence presence)
    {
        // When there is no chat button with presence, the update is dropped.
        if (_updatePresenceCallback != null)
        {
            _updatePresenceCallback.updatePresence(presence);
        }
    }

    /**
     * Handler-based link with no icon.
     */
    private void addLink(final String text, final ClickHandler handler, final boolean annotatedAsExtended)
    {
        addLink(text, handler, annotatedAsExtended, null);
    }

    private void addLink(final String text,
        final ClickHandler handler,
        final boolean annotatedAsExtended,
        final @Nullable IconType icon)
    {
        // The dropdown entry is always added. The inline button is added only for options not
        // marked as extended, and it shares the same handler and icon.
        final NavLink link = new NavLink(text);
        link.addClickHandler(handler);
        setIcon( link, icon );
        addExtendedOption( link );
        if (!annotatedAsExtended)
        {
            addOption( new JCButton(text, icon, handler) );
        }
    }

    /**
     * A null icon leaves the widget's icon unchanged instead of clearing it.
     */
    private void setIcon(final HasIcon link, final @Nullable IconType icon)
    {
        if (icon != null)
        {
            link.setIcon( icon );
        }
    }

    @Override
    public int getOptionCount()
    {
	    return 0;
    }

    @Override
    public void clearOptions()
    {
        // Removes both the inline buttons and the dropdown entries so the presenter can rebuild
        // the option list.
        _buttonGroup.clear();
        _moreButton.clear();
    }

    @Override
    public void addLink(final IconType icon,
                        final String text,
                        final ClickHandler handler,
                        final boolean annotatedAsExtended)
    {
        addLink( text, handler, annotatedAsExtended, icon );
    }

    @Override
    public void addLink(final IconType icon,
                        final String text,
                        final ClickHandler handler,
                        final String hint,
                        final boolean annotatedAsExtended)
    {
        // Forwards to the icon and handler variant.
        addLink(icon, text, handler, annotatedAsExtended);
    }

    @Override
    public void addLink(final IconType icon,
                        final String text,
                        final String historyItem,
                        final boolean annotatedAsExtended)
    {
        final NavLink link = new NavLink(text);
        setIcon( link, icon );
        // Navigates through the history token rather than a click handler. The inline button is
        // built the same way, so both entries lead to the same place.
        link.setTargetHistoryToken(historyItem);
        addExtendedOption( link );
        if (!annotatedAsExtended)
        {
            final JCButton option = new JCButton(text);
            setIcon( option, icon );
            option.setTargetHistoryToken(historyItem);
            addOption( option );
        }
    }

    @Nonnull
    private HasIcon addOption(final JCButton option)
    {
        _buttonGroup.add( option );
        return option;
    }

    @Nonnull
    private HasIcon addExtendedOption(final NavLink option)
    {
        // getWidgetIndex returns -1 for a widget that is not a child of the toolbar. In that case
        // the dropdown is appended before the link is added to it.
        if (getMoreButtonIndex() < 0)
        {
            _buttonToolbar.add( _moreButton );
        }
        _moreButton.add( option );
        return option;
    }

    private int getMoreButtonIndex()
    {
        return _buttonToolbar.getWidgetIndex( _moreButton.getTriggerWidget() );
    }

    @Override
    public HasAttachHandlers asHasAttachHandlers()
    {
        // The composite itself is the attach-handler source, so handlers observe this widget's
        // attach and detach.
        return this;
    }
}
