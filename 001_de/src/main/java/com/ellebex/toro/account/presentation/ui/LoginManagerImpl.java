package com.ellebex.toro.account.presentation.ui;

import com.google.gwt.dom.client.Element;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.DOM;

import de.braretix.onx.authorization.presentation.client.LoginManager;
import de.braretix.onx.common.presentation.client.ClientFactoryImpl;
import de.braretix.onx.common.presentation.shared.config.BooleanStartConfigurationField;
import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.common.shared.model.action.Action;
import de.braretix.onx.common.shared.model.action.StaticAction;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The client's login manager: who is signed in comes from the page ({@code #just-context}, which
 * the shell page holds for its signed-in user), what they may do from its start configuration.
 */
@ParametersAreNonnullByDefault
public final class LoginManagerImpl implements LoginManager {

  /**
   * The only instance. The GWT client runs on one thread, so _read and _userId need no locking.
   */
  private static final LoginManagerImpl INSTANCE = new LoginManagerImpl();

  /**
   * Kept apart from _userId because null is a valid result (nobody signed in). Without it the page
   * would be read again on every call when nobody is signed in.
   */
  private boolean _read;
  @CheckForNull
  private PersonId _userId;

  private LoginManagerImpl() {
  }

  @Nonnull
  public static LoginManagerImpl getInstance() {
    return INSTANCE;
  }

  /** Tells the callback, at once, who is signed in. */
  public void isLoggedIn(final LoginCallback callback) {
    final PersonId userId = getUserId();
    if (userId == null) {
      callback.isNotLoggedIn();
    } else {
      callback.isLoggedIn(userId);
    }
  }

  /**
   * Whether the signed-in user may do the action. The page tells only whether they may chat
   * ({@link StaticAction#CONNECT_USE}); every other action is refused, among them those on
   * entities, which this web app does not keep.
   */
  public boolean may(final Action action) {
    // Checked for a user first, so the start configuration is not read when nobody is signed in.
    return getUserId() != null && action == StaticAction.CONNECT_USE
        && ClientFactoryImpl.INSTANCE.getStartConfig(BooleanStartConfigurationField.USER_MAY_CHAT);
  }

  /** The signed-in person; null when nobody is signed in. */
  @CheckForNull
  public PersonId getPersonId() {
    return getUserId();
  }

  @CheckForNull
  private PersonId getUserId() {
    // The page is read only once. Later changes to #just-context are not seen.
    if (!_read) {
      _read = true;
      _userId = readUserId();
    }
    return _userId;
  }

  @CheckForNull
  private static PersonId readUserId() {
    // Each step yields null when its input is missing or not of the expected JSON type, and then
    // nobody counts as signed in.
    final Element element = DOM.getElementById("just-context");
    final JSONValue value = element == null ? null : JSONParser.parseStrict(element.getInnerText());
    final JSONObject context = value == null ? null : value.isObject();
    final JSONValue userId = context == null ? null : context.get("userId");
    // JSON numbers are doubles, so the id is cast down: 42 becomes 42.0 and then 42L. Ids above
    // 2^53 cannot be held exactly.
    return userId == null || userId.isNumber() == null ? null : new PersonId((long) userId.isNumber().doubleValue());
  }
}
