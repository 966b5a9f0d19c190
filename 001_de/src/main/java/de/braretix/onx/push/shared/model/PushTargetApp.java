/*
 * A device's app registered for pushes, with its token and protocol. The id is present only on
 * instances built from stored rows.
 */
package de.braretix.onx.push.shared.model;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * A device's app that gets push notifications; a stored one has its id.
 */
@ParametersAreNonnullByDefault
public class PushTargetApp {

  /**
   * Null for a registration that has not been read from storage.
   */
  @Nullable
  private final PushRegistrationId _id;
  private final PushAppName _appName;
  private final String _token;
  private final PushNotificationProtocol _protocol;

  /**
   * For a new registration, such as one passed to insertPushTargetApp, which needs only app, token
   * and protocol.
   */
  public PushTargetApp(final PushAppName appName, final String token, final PushNotificationProtocol protocol) {
    this(null, appName, token, protocol);
  }

  /**
   * The read service passes an id made from the same token and protocol it gives here.
   */
  public PushTargetApp(@Nullable final PushRegistrationId id, final PushAppName appName, final String token,
      final PushNotificationProtocol protocol) {
    _id = id;
    _appName = appName;
    _token = token;
    _protocol = protocol;
  }

  /**
   * Callers must handle null for apps made with the three-argument constructor.
   */
  @CheckForNull
  public PushRegistrationId getId() {
    return _id;
  }

  @Nonnull
  public PushAppName getAppName() {
    return _appName;
  }

  @Nonnull
  public String getToken() {
    return _token;
  }

  @Nonnull
  public PushNotificationProtocol getProtocol() {
    return _protocol;
  }
}
