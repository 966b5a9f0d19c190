/*
 * Maps push registration requests onto the push data service for the logged-in user. register and
 * unregister both look up an existing registration by converting the platform to a protocol and
 * scanning the user's stored apps for one with that protocol, the same token and a non-null id.
 * register inserts only when none is found, and unregister removes only the first one found.
 * Platforms other than Android and iOS make protocol() throw IllegalArgumentException, which both
 * public methods pass on.
 */
package de.braretix.chat.api.service;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;

import de.braretix.chat.api.model.PushPlatform;
import de.braretix.onx.authorization.business.AuthorizationContext;
import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.push.business.PushNotificationReadWriteDataService;
import de.braretix.onx.push.shared.model.PushAppName;
import de.braretix.onx.push.shared.model.PushNotificationProtocol;
import de.braretix.onx.push.shared.model.PushRegistrationId;
import de.braretix.onx.push.shared.model.PushTargetApp;

import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class PushServiceImpl implements PushService {

  private final PushNotificationReadWriteDataService _dataService;

  @Autowired
  public PushServiceImpl(PushNotificationReadWriteDataService dataService) {
    _dataService = dataService;
  }

  @Override
  public boolean register(AuthorizationContext authCtx, PushPlatform platform, String token) {
    final PersonId personId = authCtx.getUserId();
    // Lookup and insert are separate data-service calls, so the duplicate check covers only
    // registrations already stored when the lookup runs.
    final Optional<PushRegistrationId> existing = registration(personId, platform, token);
    if (existing.isPresent()) {
      return false; // already registered
    } else {
      addRegistration(personId, platform, token);
      return true; // registered a new registration
    }
  }

  @Override
  public boolean unregister(AuthorizationContext authCtx, PushPlatform platform, String token) {
    final PersonId personId = authCtx.getUserId();
    final Optional<PushRegistrationId> existing = registration(personId, platform, token);
    if (existing.isEmpty()) {
      return false; // no such registration
    } else {
      // Removal is by the stored registration id, not by token, so the lookup above is needed to
      // find that id.
      removeRegistration(personId, existing.get());
      return true; // removed an existing registration
    }
  }

  private void addRegistration(PersonId personId, PushPlatform platform, String token) {
    _dataService.insertPushTargetApp(app(platform, token), personId);
  }

  private void removeRegistration(PersonId personId, PushRegistrationId id) {
    _dataService.removePushTargetApp(id, personId);
  }

  /**
   * Creates an in-memory push target app.
   */
  @Nonnull
  private PushTargetApp app(PushPlatform platform, String token) {
    // Every registration is created under the chat app name, with the raw token and the protocol
    // derived from the platform.
    return new PushTargetApp(PushAppName.CHAT, token, protocol(platform));
  }

  /**
   * Resolves the given platform to a protocol.
   */
  @Nonnull
  private PushNotificationProtocol protocol(PushPlatform platform) {
    if (platform == PushPlatform.ANDROID) {
      return PushNotificationProtocol.FCM;
    } else if (platform == PushPlatform.IOS) {
      return PushNotificationProtocol.APNS;
    } else {
      throw new IllegalArgumentException(String.format("Unsupported platform: %s", platform));
    }
  }

  @Nonnull
  private Optional<PushRegistrationId> registration(
      PersonId personId, PushPlatform platform, String token
  ) {
    final ImmutableMultimap<PersonId, PushTargetApp> appsByPersonId =
        _dataService.getPushTargetAppsByPersonIds(ImmutableSet.of(personId));
    // Resolved before the emptiness check, so an unsupported platform throws even when the user
    // has no registrations.
    final PushNotificationProtocol protocol = protocol(platform);
    if (!appsByPersonId.containsKey(personId)) {
      return Optional.empty(); // no push registrations for the given user
    }

    return appsByPersonId.get(personId)
        .stream()
        .filter(app -> appHandles(app, protocol, token))
        .map(PushTargetApp::getId)
        .findFirst();
  }

  private static boolean appHandles(PushTargetApp app, PushNotificationProtocol protocol,
      String token) {
    return Objects.equals(app.getProtocol(), protocol)
        && Objects.equals(app.getToken(), token)
        && app.getId() != null;
  }
}
