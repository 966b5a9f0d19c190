/*
 * Identifies a stored push registration by its token and protocol, with value equality on both.
 */
package de.braretix.onx.push.shared.model;

import javax.annotation.Nonnull;

/**
 * The id of a stored push registration.
 */
public final class PushRegistrationId {

  private final String _token;
  private final PushNotificationProtocol _protocol;

  public PushRegistrationId(@Nonnull final String token, @Nonnull final PushNotificationProtocol protocol) {
    _token = token;
    _protocol = protocol;
  }

  @Nonnull
  public String getToken() {
    return _token;
  }

  @Nonnull
  public PushNotificationProtocol getProtocol() {
    return _protocol;
  }

  @Override
  public boolean equals(final Object o) {
    // Both parts must match, so the same token under FCM and under APNS gives two distinct ids.
    return o instanceof PushRegistrationId && ((PushRegistrationId) o)._token.equals(_token)
        && ((PushRegistrationId) o)._protocol == _protocol;
  }

  @Override
  public int hashCode() {
    // Combines the same two fields that equals compares, so equal ids always get equal hashes.
    return _token.hashCode() * 31 + _protocol.hashCode();
  }
}
