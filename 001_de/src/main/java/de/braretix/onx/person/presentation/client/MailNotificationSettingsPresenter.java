/*
 * Loads a person's email notification settings from PersonMediator and shows them as one section
 * of an account-settings tab. The constructor attaches the tab view to the container at once, but
 * the sections are built only after the asynchronous load succeeds and initGUI runs.
 * _emailNotificationSettings is the state shared by all steps; it is null until the first load
 * completes. Section content comes from a fill handler that copies the bean into a fresh
 * MailNotificationSettingsViewImpl. Save sends a bean built from that view and then reloads the
 * stored bean without rebuilding. Cancel reloads and rebuilds the whole tab.
 */
package de.braretix.onx.person.presentation.client;

import com.ellebex.toro.client.mediator.I18nMediator;
import com.ellebex.toro.common.presentation.client.ErrorHandlingAsyncCallback;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.HasWidgets;
import com.google.gwt.user.client.ui.IsWidget;

import de.braretix.onx.common.shared.i18n.BasicConstants;
import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.person.presentation.client.ui.AccountSettingsSection;
import de.braretix.onx.person.presentation.client.ui.AccountSettingsTabViewImpl;
import de.braretix.onx.person.presentation.client.ui.MailNotificationSettingsViewImpl;
import de.braretix.onx.person.shared.model.EmailNotificationSettings;
import de.braretix.onx.person.shared.model.EmailNotificationSettingsBean;

import java.util.List;

import javax.annotation.Nonnull;

public class MailNotificationSettingsPresenter implements AccountSettingsPresenter.SettingsPresenter
{
    public interface MailNotificationSettingsView
        extends
            IsWidget,
            EmailNotificationSettings
    {
        void addSectionHasChangesHandler(ValueChangeHandler<Boolean> changeHandler);

        void setEmailNotificationConcernMe(boolean value);

        void setEmailNotificationConcernMeVisible(boolean value);

        void setEmailNotificationConcernMeHtml(String markup);

        void setChatEmailNotificationEnabled(boolean value);

        void setChatEmailNotificationVisible(boolean value);

        void setChatEmailNotificationHtml(String markup);
    }

    private static final BasicConstants BASIC_CONSTANTS = I18nMediator.BASIC_CONSTANTS;

    /**
     * Created at field initialisation, so the constructor can add it to the container before any
     * settings have arrived.
     */
    private final AccountSettingsPresenter.AccountSettingsTabView _view = new AccountSettingsTabViewImpl();

    private final PersonId _personId;
    private final boolean _isOpticonEnabled;

    private EmailNotificationSettingsBean _emailNotificationSettings;

    public MailNotificationSettingsPresenter(
            @Nonnull final PersonId personId,
            final boolean isOpticonEnabled,
            @Nonnull final HasWidgets container)
    {
        _personId = personId;
        _isOpticonEnabled = isOpticonEnabled;

        // Asynchronous: the call returns before the settings exist, so the container first
        // receives a tab with no sections built from this data.
        updateModels();

        container.add( _view.asWidget() );
    }

    /**
     * Must only run after _emailNotificationSettings has been set, because the visibility check
     * dereferences it.
     */
    private void initGUI()
    {
        /*
         * Build view
         */
        _view.removeAllSections();

        // When notifications are not visible, no section is added and the handler loop below does
        // nothing.
        if ( _emailNotificationSettings.isEmailNotificationsVisible() )
        {
            addMailNotificationSection();
        }

        /*
         * Add handlers
         */
        for ( final AccountSettingsSection section : _view.getSections() )
        {
            // A section starts expanded only when it is the only one; with two or more sections,
            // all start collapsed.
            section.expand( _view.getSections().size() == 1 );
            section.addExpandClickHandler( new SectionExpandClickHandler( section, _view.getSections() ) );
            section.setCancelClickHandler( new ClickHandler() {
                @Override
                public void onClick(final ClickEvent event)
                {
                    // reset section
                    updateModels();
                    section.expandAndReset( _view.getSections().size() <= 1 );
                }
            } );
        }
    }

    private void updateModels()
    {
        loadMailNotificationSettings( new ErrorHandlingAsyncCallback<EmailNotificationSettingsBean>() {

            @Override
            public void handleSuccess(final EmailNotificationSettingsBean result)
            {
                // Stored before initGUI because initGUI and the fill handler both read this field.
                _emailNotificationSettings = result;
                initGUI();
            }
        } );
    }

    private void loadMailNotificationSettings(@Nonnull final AsyncCallback<EmailNotificationSettingsBean> callback)
    {
        PersonMediator.getInstance().getEmailNotificationSettings(_personId, callback);
    }

    private void addMailNotificationSection()
    {
        // The content is not built here but through the fill handler, which the section invokes to
        // obtain its content.
        _view.addSection( BASIC_CONSTANTS.emailNotificationSettings(), new AccountSettingsSection.FillSectionHandler() {
            @Override
            public void fillSection(final AccountSettingsSection section)
            {
                fillMailNotificationSection( section );
            }
        } );
    }

    private void fillMailNotificationSection(final AccountSettingsSection mailNotificationSection)
    {
        final MailNotificationSettingsView view = new MailNotificationSettingsViewImpl();
        view.addSectionHasChangesHandler( new SectionHasChangesHandler<Boolean>( mailNotificationSection ) );

        view.setEmailNotificationConcernMe( _emailNotificationSettings.isEmailNotificationConcernMe() );
        view.setEmailNotificationConcernMeVisible( _emailNotificationSettings.isEmailNotificationsVisible() );
        // With the Opticon flag set, the general checkbox is labelled as "other" notifications
        // because chat notifications then get their own checkbox.
        final String emailNotificationConcernMeHtml =
            _isOpticonEnabled ? BASIC_CONSTANTS.emailOtherNotifications() : BASIC_CONSTANTS.emailNotificationsConcernMe();
        view.setEmailNotificationConcernMeHtml( emailNotificationConcernMeHtml );

        view.setChatEmailNotificationEnabled( _emailNotificationSettings.isChatEmailNotificationEnabled() );
        // The chat checkbox needs both conditions. For example, a visible notification block with
        // the Opticon flag false still hides it.
        view.setChatEmailNotificationVisible( _isOpticonEnabled && _emailNotificationSettings.isEmailNotificationsVisible() );
        view.setChatEmailNotificationHtml( BASIC_CONSTANTS.emailChatNotifications() );

        mailNotificationSection.setContent( view );
        mailNotificationSection.setSaveClickHandler( new ClickHandler() {
            @Override
            public void onClick(final ClickEvent event)
            {
                mailNotificationSection.setDisplayLoading( true );
                // The view implements EmailNotificationSettings, so the bean captures the checkbox
                // values as they are at click time.
                PersonMediator.getInstance().updateEmailNotificationSettings(
                    new EmailNotificationSettingsBean( _personId, view ),
                    new SectionSaveCallback( mailNotificationSection ) {
                        @Override
                        public void handleSuccess(final Void v)
                        {
                            // Lets the base section-save callback run before the local refresh.
                            super.handleSuccess( v );
                            // Refreshes the stored bean so that a later fill or comparison uses
                            // the saved values. It does not call initGUI, so the open section
                            // keeps its content.
                            loadMailNotificationSettings( new ErrorHandlingAsyncCallback<EmailNotificationSettingsBean>() {
                                @Override
                                public void handleSuccess(final EmailNotificationSettingsBean result)
                                {
                                    _emailNotificationSettings = result;
                                }
                            } );
                        }
                    } );
            }
        } );
    }

    @Override
    public List<AccountSettingsSection> getSections()
    {
        return _view.getSections();
    }

}
