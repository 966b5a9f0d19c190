/*
 * Builds the action list on a person's profile (contact requests, invitations, chat, account
 * settings, and admin block, activate and delete) and wires each entry to a server call or a
 * navigation. The constructor splits the options visible for the current person into a default
 * group and an extended group. initView then asks the view to add an entry for each option whose
 * condition holds, through a small callback that is told whether the entry starts hidden.
 * Invitation and contact-request actions re-fetch the person details and rebuild the list through
 * updatePersonData, while admin activation and contact removal refresh the current history token
 * instead. The chat entry's presence comes from an initial lookup and from PresenceChangedEvent,
 * whose listener is registered only while the view is attached.
 */
package de.braretix.onx.person.presentation.client.ui.presenter;

import static de.braretix.onx.common.shared.model.action.StaticAction.ADMIN_PERSON_DELETE_WITHOUT_PASSWORD;
import static de.braretix.onx.common.shared.model.action.StaticAction.PERSON_ACTIVATE;
import static de.braretix.onx.common.shared.model.action.StaticAction.PERSON_ADD_CONTACT;
import static de.braretix.onx.common.shared.model.action.StaticAction.PERSON_BLOCK;
import static de.braretix.onx.common.shared.model.action.StaticAction.PERSON_REMOVE_CONTACT;
import static de.braretix.onx.common.shared.model.action.StaticAction.PERSON_REMOVE_INVITATION;
import static de.braretix.onx.common.shared.model.action.StaticAction.PROFILE_MODIFY_ACCOUNT_SETTINGS;

import com.ellebex.toro.account.presentation.ui.settings.SettingsHandler;
import com.ellebex.toro.client.mediator.Callback;
import com.ellebex.toro.client.mediator.Callbacks;
import com.ellebex.toro.client.mediator.HistoryManager;
import com.ellebex.toro.client.ui.ConfirmPopup;
import com.ellebex.toro.common.presentation.client.ErrorHandlingAsyncCallback;
import com.github.gwtbootstrap.client.ui.constants.IconSize;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.HasWidgets;

import de.braretix.onx.chat.shared.model.JabberPresence;
import de.braretix.onx.common.presentation.client.ClientFactory;
import de.braretix.onx.common.presentation.client.Presenter;
import de.braretix.onx.common.presentation.client.events.EventManager;
import de.braretix.onx.common.presentation.client.model.Promise;
import de.braretix.onx.common.presentation.client.ui.WaitSpinner;
import de.braretix.onx.common.presentation.client.ui.personpopup.PersonPopupManager.ClosePersonPopupEvent;
import de.braretix.onx.common.shared.model.HostPropertiesBean;
import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.conversation.presentation.client.ChatClientFactory;
import de.braretix.onx.conversation.presentation.client.events.PresenceChangedEvent;
import de.braretix.onx.message.presentation.client.ChatNGClientFactory;
import de.braretix.onx.person.presentation.client.PersonClientFactory;
import de.braretix.onx.person.presentation.client.ui.BlockPersonClickHandler;
import de.braretix.onx.person.presentation.client.ui.DeletePersonClickHandler;
import de.braretix.onx.person.presentation.client.ui.InviteAsFriendWidget;
import de.braretix.onx.person.presentation.client.ui.component.ProfileOptionsView;
import de.braretix.onx.person.presentation.shared.model.ProfileOption;
import de.braretix.onx.person.shared.i18n.ProfileConstants;
import de.braretix.onx.person.shared.i18n.ProfileMessages;
import de.braretix.onx.person.shared.model.PersonDetailsModel;
import de.braretix.onx.person.shared.model.PersonMayProvider;
import de.braretix.onx.person.shared.model.PersonTeaserModel;

import java.util.ArrayList;
import java.util.Objects;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Keeps the person and the may-provider currently shown; every option builder reads them, and
 * updatePersonData swaps both before rebuilding the view.
 */
@ParametersAreNonnullByDefault
public class ProfileOptionsPresenter implements Presenter {
	private final ProfileConstants _profileI18nConstants;
	private final ProfileMessages _profileI18nMessages;

	private final ClientFactory _clientFactory;
	private final PersonClientFactory _personClientFactory;
	private final ChatClientFactory _chatClientFactory;
	private final ChatNGClientFactory _chatNGClientFactory;

	private final ProfileOptionsView _view;

	/**
	 * The first options, in ProfileOption.ALL order, that are added shown; fixed in the
	 * constructor and not recomputed when person data changes.
	 */
	private final ImmutableSet<ProfileOption> _defaultVisibleOptions;
	/**
	 * Visible options beyond the default count; they are added hidden unless exactly one of them
	 * yields an entry.
	 */
	private final ImmutableSet<ProfileOption> _extendedOptions;

	private final EventManager _eventManager;
	private final EventManager.EventManagerHelper _eventManagerHelper;
	private final HostPropertiesBean _hostProperties;
	private final HistoryManager _historyManager;

	/**
	 * Replaced by updatePersonData; code that reads this field at click time sees the newest
	 * person, while lambdas that capture a parameter keep the person from their build.
	 */
	private PersonTeaserModel _person;

	private PersonMayProvider _mayProvider;

	public ProfileOptionsPresenter(final ClientFactory clientFactory, final ProfileOptionsView view, final PersonTeaserModel person, final PersonMayProvider mayProvider,
			final ProfileConstants profileI18nConstants, final ProfileMessages profileI18nMessages, final int defaultVisibleOptionsCount) {
		_clientFactory = clientFactory;
		_personClientFactory = clientFactory.personClientFactory();

		_eventManager = clientFactory.eventManager();
		_eventManagerHelper = _eventManager.helper();

		_profileI18nConstants = profileI18nConstants;
		_profileI18nMessages = profileI18nMessages;
		_hostProperties = clientFactory.getHostPropertiesBean();
		_historyManager = clientFactory.historyManager();
		_chatClientFactory = clientFactory.chatClientFactory();
		_chatNGClientFactory = clientFactory.chatNGClientFactory();

		_person = person;
		_mayProvider = mayProvider;

		// A count of 0 skips the visibility filter: every option lands in the default group, and
		// each builder decides on its own whether it adds an entry.
		if (defaultVisibleOptionsCount == 0) {
			// if no count is set, all options are visible
			_defaultVisibleOptions = ProfileOption.ALL;
			_extendedOptions = ImmutableSet.of();
		} else {
			// filtered set of all visible option
			final ImmutableSet<ProfileOption> activeOptions = FluentIterable.from(ProfileOption.ALL)//
					.filter(Objects::nonNull)//
					.filter(option -> isOptionVisible(option, _person, _mayProvider))//
					.toSet();

			// Example: with eight options passing the filter and a count of 3, the first three in
			// ALL order become defaults and the other five become extended.
			_defaultVisibleOptions = FluentIterable.from(activeOptions)
					.limit(defaultVisibleOptionsCount)
					.toSet();
			// Sets.difference returns a live view, so it is copied into an immutable set.
			_extendedOptions = ImmutableSet.copyOf(Sets.difference(activeOptions, _defaultVisibleOptions));
		}

		_view = view;

		// Each attach registers the presence listener again and each detach removes the helper's
		// handlers, so a detached view receives no events.
		_view.asHasAttachHandlers().addAttachHandler(event -> {
			if (event.isAttached()) {
				setUpEventHandlers();
			} else {
				_eventManagerHelper.onUnloadRemoveHandlersFromManager();
			}
		});

		// Runs once here; later rebuilds go through updatePersonData.
		initView();
	}

	private void setUpEventHandlers() {
		// Only events for the person shown update the chat presence indicator; all others are
		// ignored.
		_eventManagerHelper.registerListener(PresenceChangedEvent.class, event -> {
			if (_person.getId().equals(event.getPersonId())) {
				_view.updateJabberPresence(event.getPresence());
			}
		});
	}

	@Override
	public void show(final HasWidgets parentWidget) {
		parentWidget.add(_view.asWidget());
	}

	private void initView() {
		// Clearing first lets initView run again on new data without duplicating entries.
		_view.clearOptions();

		for (final ProfileOption option : _defaultVisibleOptions) {
			// A null callback means the option's condition fails for the current person, so
			// nothing is added for it.
			final AddOptionCallback cb = createAddOptionCallback(option);
			if (cb != null) {
				cb.call(false);
			}
		}

		final ArrayList<AddOptionCallback> extendedOptionCallbacks = new ArrayList<>(_extendedOptions.size());
		for (final ProfileOption option : _extendedOptions) {
			final AddOptionCallback callback = createAddOptionCallback(option);
			if (callback != null) {
				extendedOptionCallbacks.add(callback);
			}
		}

		// avoid special case of an additional invisible Option
		if (extendedOptionCallbacks.size() == 1) {
			// With exactly one extended entry it is shown like a default one. With two or more,
			// each is added hidden, and with none nothing happens.
			extendedOptionCallbacks.get(0).call(false);
		} else {
			for (final AddOptionCallback callback : extendedOptionCallbacks) {
				callback.call(true);
			}
		}
	}

	@CheckForNull
	private AddOptionCallback createAddOptionCallback(final ProfileOption option) {
		// Maps each option to its builder. Builders return null when their own condition fails, so
		// an unknown option and a disallowed one look the same to initView.
		switch (option) {
		case ADD_CONTACT:
			return addOptionAddContact(_person, _mayProvider);
		case REMOVE_INVITATION:
			return addOptionRemoveInvitation(_person, _mayProvider);
		case ACCEPT_INVITATION:
			return addOptionAcceptInvitation(_person);
		case DECLINE_INVITATION:
			return addOptionDeclineInvitation(_person);
		case REMOVE_CONTACT:
			return addOptionRemoveContact(_person, _mayProvider);
		case ADMIN_DELETE_WITHOUT_PASSWORD:
			return addOptionAdminDeleteWithoutPassword(_person, _mayProvider);
		case ADMIN_BLOCK_PROFILE:
			return addOptionAdminBlockProfile(_mayProvider);
		case EDIT_ACCOUNT_SETTINGS:
			return addOptionEditAccountSettings(_person, _mayProvider);
		case START_CHAT:
			return addOptionStartChat(_person, _mayProvider);
		case ADMIN_ACTIVATE_PROFILE:
			return addOptionAdminActivateProfile(_mayProvider);
		default:
			break;
		}
		// unknown option: nothing to add
		return null;
	}

	/**
	 * Decides which options count toward the default limit. ADD_CONTACT counts on permission
	 * alone, but its builder also requires that no invitation is pending, so a counted option may
	 * still add no entry.
	 */
	private boolean isOptionVisible(final ProfileOption option, final PersonTeaserModel person, final PersonMayProvider mayProvider) {
		switch (option) {
		case ADD_CONTACT:
			return mayProvider.isAllowedTo(PERSON_ADD_CONTACT);
		case REMOVE_INVITATION:
			return mayProvider.isAllowedTo(PERSON_REMOVE_INVITATION);
		case ACCEPT_INVITATION:
			return person.isInvitationPending();
		case DECLINE_INVITATION:
			return person.isInvitationPending();
		case REMOVE_CONTACT:
			return mayProvider.isAllowedTo(PERSON_REMOVE_CONTACT);
		case ADMIN_DELETE_WITHOUT_PASSWORD:
			return mayProvider.isAllowedTo(ADMIN_PERSON_DELETE_WITHOUT_PASSWORD);
		case ADMIN_BLOCK_PROFILE:
			return mayProvider.isAllowedTo(PERSON_BLOCK);
		case EDIT_ACCOUNT_SETTINGS:
			return mayProvider.isAllowedTo(PROFILE_MODIFY_ACCOUNT_SETTINGS);
		case START_CHAT:
			return isUserMayChatWithOther(mayProvider);
		case ADMIN_ACTIVATE_PROFILE:
			return mayProvider.isAllowedTo(PERSON_ACTIVATE);
		default:
			break;
		}
		return false;
	}

	/**
	 * Chat needs both the host-wide chat switch and the per-person permission.
	 */
	private boolean isUserMayChatWithOther(final PersonMayProvider mayProvider) {
		return _hostProperties.isChatEnabled() && mayProvider.mayChatWith();
	}

	/**
	 * Rebuilds the entries for the new data but keeps the default and extended split chosen in the
	 * constructor.
	 */
	public void updatePersonData(final PersonTeaserModel person, final PersonMayProvider mayProvider) {
		_person = person;
		_mayProvider = mayProvider;
		initView();
	}

	private void update() {
		// Re-fetches the full person details by id. The result serves as both teaser and
		// may-provider, so the rebuilt entries follow the server's current state.
		_personClientFactory.personController().getPersonDetailsModelById(_person.getId(), new ErrorHandlingAsyncCallback<PersonDetailsModel>() {
			@Override
			public void handleSuccess(final PersonDetailsModel result) {
				updatePersonData(result, result);
			}
		});
	}

	@CheckForNull
	private AddOptionCallback addOptionAdminDeleteWithoutPassword(final PersonTeaserModel person, final PersonMayProvider mayProvider) {
		if (mayProvider.isAllowedTo(ADMIN_PERSON_DELETE_WITHOUT_PASSWORD)) {
			// The delete handler is built for the id captured now, and the person's full name is
			// handed to the view with it.
			return extended -> _view.addAdminDeleteWithoutPassword(new DeletePersonClickHandler(person.getId(), _eventManager, _profileI18nConstants) {
				@Override
				protected String getPassword() {
					return "";
				}
			}, person.getFullName(), extended);
		}
		return null;
	}

	@CheckForNull
	private AddOptionCallback addOptionAdminBlockProfile(final PersonMayProvider mayProvider) {
		if (mayProvider.isAllowedTo(PERSON_BLOCK)) {
			// The block handler receives the current person, and the view is told the current
			// blocked state.
			return extended -> _view.addAdminBlockProfile(new BlockPersonClickHandler(_person, _profileI18nMessages), _person.isBlocked(), extended);
		}
		return null;
	}

	@CheckForNull
	private AddOptionCallback addOptionAdminActivateProfile(final PersonMayProvider mayProvider) {
		if (mayProvider.isAllowedTo(PERSON_ACTIVATE)) {
			// The click action reads the active state at click time, so the question text and the
			// requested new state follow the latest person data.
			return extended -> _view.addAdminActivateProfile(() -> {
				final boolean isActive = _person.isActive();
				final String message = isActive ? _profileI18nMessages.deactivateProfileQuestion(_person.getFullName())
						: _profileI18nMessages.activateProfileQuestion(_person.getFullName());
				final ConfirmPopup popup = ConfirmPopup.makeConfirmPopup(message, false);
				// On accept, the popup switches to a centered spinner and sends the inverse of the
				// state read at click time. Success hides the popup and reloads the current
				// history token.
				final ClickHandler acceptHandler = event -> {
					popup.getWidget().getElement().getStyle().setTextAlign(Style.TextAlign.CENTER);
					popup.setContent(new WaitSpinner(IconSize.TWO_TIMES));

					_clientFactory.personClientFactory().personController().setActivated(_person.getId(), !isActive, new ErrorHandlingAsyncCallback<Void>() {
						@Override
						public void handleSuccess(@Nullable final Void result) {
							popup.hide();
							_historyManager.refreshCurrentToken();
						}
					});
				};
				popup.addOnAcceptClickHandler(acceptHandler);
				popup.show();
			}, _person.isActive());
		}
		return null;
	}

	@CheckForNull
	private AddOptionCallback addOptionRemoveContact(final PersonTeaserModel person, final PersonMayProvider mayProvider) {
		if (mayProvider.isAllowedTo(PERSON_REMOVE_CONTACT)) {
			// Removing a contact reloads the current page through the history token rather than
			// re-fetching this person.
			return extended -> _view.addRemoveContact(() -> _personClientFactory.friendsController().removeFriend(person.getId(), new ErrorHandlingAsyncCallback<Void>() {

				@Override
				public void handleSuccess(@Nullable final Void result) {
					_historyManager.refreshCurrentToken();
				}
			}), extended);
		}
		return null;
	}

	@CheckForNull
	private AddOptionCallback addOptionRemoveInvitation(final PersonTeaserModel person, final PersonMayProvider mayProvider) {
		if (mayProvider.isAllowedTo(PERSON_REMOVE_INVITATION)) {
			// Uses declineInvitation, like the decline option. On success, UpdateOnSuccess
			// re-fetches the person and rebuilds the entries.
			return extended -> _view.addRemoveInvitation(
					() -> _personClientFactory.friendsController().declineInvitation(person.getId(), new UpdateOnSuccess()),
					extended);
		}
		return null;
	}

	@CheckForNull
	private AddOptionCallback addOptionAcceptInvitation(final PersonTeaserModel person) {
		if (person.isInvitationPending()) {
			// Offered only while an invitation is pending. Accepting re-fetches and rebuilds, so
			// the entries follow the new invitation state.
			return extended -> _view.addAcceptInvitation(
					() -> _personClientFactory.friendsController().acceptInvitation(person.getId(), new UpdateOnSuccess()),
					extended);
		}
		return null;
	}

	@CheckForNull
	private AddOptionCallback addOptionDeclineInvitation(final PersonTeaserModel person) {
		if (person.isInvitationPending()) {

			return extended -> _view.addDeclineInvitation(
					() -> _personClientFactory.friendsController().declineInvitation(person.getId(), new UpdateOnSuccess()),
					extended);
		}
		return null;
	}

	@CheckForNull
	private AddOptionCallback addOptionAddContact(final PersonTeaserModel person, final PersonMayProvider mayProvider) {
		// The add-contact entry is withheld while an invitation is pending, when the accept and
		// decline entries apply instead.
		if (mayProvider.isAllowedTo(PERSON_ADD_CONTACT) && !person.isInvitationPending()) {
			// The invite widget's completion callback combines closing the person popup with a
			// re-fetch and rebuild.
			return extended -> _view.addContact(
					() -> new InviteAsFriendWidget(person.getId(), Callbacks.compose(_eventManager.createFireEventCallback(ClosePersonPopupEvent.INSTANCE), new UpdateOnSuccess())).show(),
					extended);
		}
		return null;
	}

	@CheckForNull
	private AddOptionCallback addOptionEditAccountSettings(final PersonTeaserModel person, final PersonMayProvider mayProvider) {
		if (mayProvider.isAllowedTo(PROFILE_MODIFY_ACCOUNT_SETTINGS)) {
			// The entry links to the settings history token for this person's id.
			return extended -> _view.addEditAccount(SettingsHandler.token(person.getId()), extended);
		}
		return null;
	}

	@CheckForNull
	private AddOptionCallback addOptionStartChat(final PersonTeaserModel person, final PersonMayProvider mayProvider) {
		if (isUserMayChatWithOther(mayProvider)) {
			// This runs each time initView calls the callback, so the opticon flag and the
			// presence lookup are read again on every rebuild.
			return extended -> {
				final PersonId id = person.getId();
				final boolean isOpticonEnabled = _clientFactory.getHostPropertiesBean().isChatOpticonEnabled();
				final Callback startChatCallback;
				// With opticon enabled, the chat opens by changing the URL hash to a one-on-one
				// route with the person id; otherwise the chat factory starts it directly.
				if (isOpticonEnabled) {
					startChatCallback = () -> Window.Location.assign("#/chat/oneOnOne/PROFILE," + id);
				} else {
					startChatCallback = () -> _chatNGClientFactory.startChatWith(id);
				}

				// The entry starts with UNKNOWN presence, which the asynchronous lookup below and
				// later PresenceChangedEvents replace.
				_view.addStartChat(startChatCallback, JabberPresence.UNKNOWN, extended, isOpticonEnabled);
				_chatClientFactory.connection().getPresenceByUserId(id).then(presence -> {
					_view.updateJabberPresence(presence);
					return presence;
				}, Promise.DEFAULT_ERROR_HANDLER);
			};
		}
		return null;
	}

	/**
	 * Counts the entries actually added by the last initView, so it can be 0 even when some
	 * options passed the visibility filter.
	 */
	public boolean containsOptions() {
		return _view.getOptionCount() > 0;
	}

	/**
	 * Adds one option entry; the argument says whether it starts hidden in the extended part.
	 */
	private interface AddOptionCallback {
		void call(boolean shouldBeHidden);
	}

	/**
	 * Usable both as an async callback and as a plain Callback; either way it re-fetches the
	 * person and rebuilds the entries.
	 */
	private final class UpdateOnSuccess extends ErrorHandlingAsyncCallback<Void> implements Callback {
		@Override
		public void handleSuccess(@Nullable final Void result) {
			call();
		}

		@Override
		public void call() {
			update();
		}
	}
}
