/*
 * Builds the account settings page for one person. The constructor fills the breadcrumb and page
 * title and installs the tab selection handlers. getView then requests the profile settings
 * asynchronously. When they arrive, tabs are appended in a fixed order, each only if its condition
 * holds, and each tab's presenter is added to _presenters. Before any tab switch, the
 * before-selection handler checks the sections of all collected presenters and blocks the switch
 * with a confirmation popup while one of them has unsaved changes.
 */
package de.braretix.onx.person.presentation.client;

import com.ellebex.toro.account.presentation.client.LoginControllerAsync;
import com.ellebex.toro.account.presentation.ui.LoginManagerImpl;
import com.ellebex.toro.client.mediator.PageTitleCallback;
import com.ellebex.toro.client.ui.ConfirmPopup;
import com.ellebex.toro.common.presentation.client.ErrorHandlingAsyncCallback;
import com.ellebex.toro.util.client.HostPropertiesMediator;
import com.google.common.collect.ImmutableSet;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.BeforeSelectionHandler;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.user.client.ui.HasWidgets;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.TabBar;

import de.braretix.onx.common.presentation.client.ClientFactory;
import de.braretix.onx.common.presentation.client.events.EventManager;
import de.braretix.onx.common.shared.i18n.BasicConstants;
import de.braretix.onx.common.shared.model.HostPropertiesBean;
import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.common.shared.model.action.Action;
import de.braretix.onx.common.shared.model.action.StaticAction;
import de.braretix.onx.container.shared.model.GlobalId;
import de.braretix.onx.person.presentation.client.ui.AccountSettingsSection;
import de.braretix.onx.person.presentation.shared.PersonControllerAsync;
import de.braretix.onx.person.shared.i18n.ProfileConstants;
import de.braretix.onx.person.shared.model.settings.ProfileSettings;
import de.braretix.onx.person.shared.util.PersonUtil;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class AccountSettingsPresenter {

    /**
     * Contract for the contents of one tab: sections can be added, removed all at once, and
     * listed.
     */
    @ParametersAreNonnullByDefault
    public interface AccountSettingsTabView extends IsWidget {
        /**
         * Adds a new settings section to this tab.
         *
         * @param title Title of the section
         * @param fillHandler Handler to fill the section
         *
         * @return The created section
         */
        @Nonnull
        AccountSettingsSection addSection(@Nullable String title, AccountSettingsSection.FillSectionHandler fillHandler);

        /**
         * Adds a new settings section to this tab.
         *
         * @param title Title of the section
         * @param description The description of the section
         * @param fillHandler Handler to fill the section
         *
         * @return The created section
         */
        @Nonnull
        AccountSettingsSection addSection(String title, String description, AccountSettingsSection.FillSectionHandler fillHandler);

        /**
         * Removes all sections from this tab.
         */
        void removeAllSections();

        /**
         * Lists the sections currently added, which a SettingsPresenter can hand back for the
         * unsaved-change check.
         */
        @Nonnull
        List<AccountSettingsSection> getSections();
    }

    /**
     * Contract for the whole page. The presenter drives the tabs, tab selection and breadcrumb
     * only through these methods.
     */
    @ParametersAreNonnullByDefault
    public interface AccountSettingsView extends IsWidget {
        /**
         * Adds a tab pane with a tab.
         */
        @Nonnull
        public HasWidgets.ForIsWidget addTab(@Nullable String name);

        /**
         * Sets a handler to handle tab selection.
         */
        public void setBeforeSelectionHandler(@Nullable BeforeSelectionHandler<Integer> handler);

        /**
         * Sets a handler to handle tab selection.
         */
        public void setSelectionHandler(@Nullable SelectionHandler<Integer> handler);

        /**
         * Selects a tab pane.
         */
        public void selectTab(int index);

        /**
         * Returns a tab pane.
         */
        @CheckForNull
        public TabBar.Tab getTab(int index);

        /**
         * Clears the bread crumb.
         */
        void clearBreadCrumb();

        /**
         * Adds a static text to the bread crumb.
         */
        void addToBreadCrumb(String text);

        /**
         * Adds a person to the bread crumb.
         */
        void addToBreadCrumb(GlobalId profileId);
    }

    /**
     * Implemented by each tab presenter the page collects. The sections it returns are the only
     * ones the before-selection handler checks for changes.
     */
    public static interface SettingsPresenter {
        /**
         * For each widget in a presenter, there should be a section, for ease of access to the user and the
         * presenter itself. Each presenter must implement its own behaviour for this.
         *
         * @return a list of all sections
         */
        @Nonnull
        public List<AccountSettingsSection> getSections();
    }

    private final PersonId _personId;
    private final ProfileConstants _profileConstants;
    private final BasicConstants _basicConstants;
    private final PersonControllerAsync _personController;
    private final LoginControllerAsync _loginController;
    private final AccountSettingsView _accountSettingsView;
    /**
     * Filled only in the asynchronous settings callback, so until the response arrives it is empty
     * and no tab switch is blocked.
     */
    private final List<SettingsPresenter> _presenters = new ArrayList<>();
    private final EventManager _eventManager;
    private final ClientFactory _clientFactory;

    /**
     * Creates a new AccountSettingsPresenter
     *
     * @param personId The PersonId
     * @param accountSettingsWidget The AccountSettingsView
     */
    public AccountSettingsPresenter(final PersonId personId, final AccountSettingsView accountSettingsWidget,
                                    final ClientFactory clientFactory, final PageTitleCallback titleCallback) {
        _personId = personId;
        _clientFactory = clientFactory;
        _personController = clientFactory.personClientFactory().personController();
        _loginController = clientFactory.personClientFactory().loginController();
        _eventManager = clientFactory.eventManager();
        _profileConstants = clientFactory.personClientFactory().profileConstants();
        _basicConstants = clientFactory.localizedMessages().basicConstants();
        _accountSettingsView = accountSettingsWidget;

        // Insert the breadcrumb for the page
        _accountSettingsView.clearBreadCrumb();
        _accountSettingsView.addToBreadCrumb(personId.asProfileId());
        _accountSettingsView.addToBreadCrumb(_profileConstants.editAccountSettings());

        // Set the title for the page
        titleCallback.setPageTitle(_profileConstants.editAccountSettings());

        // Runs before every tab switch and collects the sections from all presenters at that
        // moment, so tabs added later are covered too.
        _accountSettingsView.setBeforeSelectionHandler(event -> {
            final List<AccountSettingsSection> sections = new ArrayList<>();
            for (final SettingsPresenter presenter : _presenters) {
                sections.addAll(presenter.getSections());
            }
            for (final AccountSettingsSection section : sections) {
                // Only the first section with changes is handled, because the break stops the loop
                // after one popup.
                if (section.hasChanges()) {
                    // The click handler clears that section's change flag, collapses it and
                    // requests the target tab again. With its flag now false, the retried switch
                    // passes unless another section is also dirty, and then the popup appears for
                    // that one.
                    final ConfirmPopup pop = ConfirmPopup.makeConfirmPopup(_basicConstants.unsavedChanges(), new ClickHandler() {
                        @Override
                        public void onClick(final ClickEvent clickEvent) {
                            section.hasChanges(false);
                            section.expand(false);
                            _accountSettingsView.selectTab(event.getItem());
                        }
                    });
                    // The first label is for discarding the changes and the second for going back.
                    pop.setButtonTexts(_basicConstants.looseChanges(), _basicConstants.back());
                    pop.show();

                    // Lets disallow tab selection
                    event.cancel();
                    break;
                }
            }
        });

        // Fires the selection event again on the selected tab itself, so handlers registered on
        // that tab see it; an index with no tab is skipped.
        _accountSettingsView.setSelectionHandler(event -> {
            final TabBar.Tab tab = _accountSettingsView.getTab(event.getSelectedItem());
            if (tab != null) {
                tab.fireEvent(event);
            }
        });
    }

    /**
     * Returns the view.
     *
     * @return The Widget
     */
    @Nonnull
    public IsWidget getView() {
        // Call this once per presenter: each call requests the settings again and appends another
        // set of tabs and presenters.
        createTabs(_personId);
        return _accountSettingsView;
    }

    private void createTabs(final PersonId personId) {
        _personController.getProfileSettings(personId, new ErrorHandlingAsyncCallback<ProfileSettings>() {
            @Override
            public void handleSuccess(final ProfileSettings result) {
                // The set of allowed actions from the response; here it is used only to decide on
                // the delete tab.
                final ImmutableSet<Action> may = result.getMay();
                if (result.displayEmailNotificationSection()) {
                    // The host's chat opticon setting is read at this point and passed into the
                    // mail notification presenter.
                    final boolean isOpticonEnabled = _clientFactory.getHostPropertiesBean().isChatOpticonEnabled();
                    _presenters.add(setUpMailNotifications(personId, isOpticonEnabled));
                }

                // Both checks are static and read the host's hidden person fields, so one user
                // data tab covers email and password, and it is left out only when both are
                // hidden.
                final boolean emailVisible = isEmailSectionVisible();
                final boolean passwordVisible = isPasswordSectionVisible();
                if (emailVisible || passwordVisible) {
                    _presenters.add(setUpUserData(personId));
                }

                // This tab is always added and receives the device count from the response.
                _presenters.add(setUpLogoutFromMobileDevices(personId, result.getMobileDevicesCount()));
                // Runs after the logout tab and before the delete tab, so when the personal tab is
                // shown it sits between them.
                setupPersonalSettingsTab();

                // The delete tab appears only when the page belongs to the logged-in person and
                // that person has PERSON_DELETE.
                if (personId.equals(LoginManagerImpl.getInstance().getPersonId()) && may.contains(StaticAction.PERSON_DELETE)) {
                    _presenters.add(setUpDeleteAccount());
                }
                // Index 0 is whichever tab was added first. For example, with the email
                // notification section off and both email and password hidden, the first tab is
                // the mobile device logout tab.
                _accountSettingsView.selectTab(0);
            }
        });
    }

    @Nonnull
    private MailNotificationSettingsPresenter setUpMailNotifications(final PersonId personId, final boolean isOpticonEnabled) {
        return new MailNotificationSettingsPresenter(personId, isOpticonEnabled,
            _accountSettingsView.addTab(_basicConstants.emailNotifications()));
    }

    @Nonnull
    private UserDataSettingsPresenter setUpUserData(final PersonId personId) {
        return new UserDataSettingsPresenter(personId, _accountSettingsView.addTab(_basicConstants.userData()));
    }

    @Nonnull
    private LogoutFromMobileDevicesPresenter setUpLogoutFromMobileDevices(final PersonId personId, final long mobileDevicesCount) {
        return new LogoutFromMobileDevicesPresenter(_accountSettingsView.addTab(_basicConstants.logoutFromMobileDevices()), _loginController, _basicConstants, personId,
                mobileDevicesCount);
    }

    /**
     * Protected and overridable. An override must add its presenter to _presenters itself, or the
     * unsaved-change guard will not see its sections.
     */
    protected void setupPersonalSettingsTab() {
        final PersonalSettingsPresenter presenter = new PersonalSettingsPresenter(_clientFactory.personClientFactory(),
                _clientFactory.localizedMessages().basicConstants(), _clientFactory.getHolmes());
        // The tab is created only when the presenter has content, so an empty personal tab is
        // never added.
        if (presenter.hasContent()) {
            presenter.addToParent(_accountSettingsView.addTab(_profileConstants.accountSettingsPersonalSettings()));
            _presenters.add(presenter);
        }
    }

    @Nonnull
    private DeleteAccountSettingsPresenter setUpDeleteAccount() {
        return new DeleteAccountSettingsPresenter(_accountSettingsView.addTab(_basicConstants.deleteAccount()), _eventManager);
    }

    /**
     * Checks whether the password section should be visible.
     */
    public static boolean isPasswordSectionVisible() {
        // Public and static, and reads host properties through the mediator rather than the client
        // factory, so it can be called without a presenter instance.
        final HostPropertiesBean properties = HostPropertiesMediator.getHostPropertiesBean();
        final ImmutableSet<String> hiddenFields = properties.getHiddenPersonFields();
        final String[] additionalWildcards = new String[] {"person.*"};
        // Passes the field name, the host's hidden-field set and an extra person.* pattern to
        // PersonUtil.isHidden; the section is visible when that call returns false.
        return ! PersonUtil.isHidden("person.password", hiddenFields, additionalWildcards);
    }

    /**
     * Checks whether the email section should be visible.
     */
    public static boolean isEmailSectionVisible() {
        final HostPropertiesBean properties = HostPropertiesMediator.getHostPropertiesBean();
        final ImmutableSet<String> hiddenFields = properties.getHiddenPersonFields();
        final String[] additionalWildcards = new String[] {"person.*"};
        // Same check as for the password, but for the person.email field.
        return ! PersonUtil.isHidden("person.email", hiddenFields, additionalWildcards);
    }
}
