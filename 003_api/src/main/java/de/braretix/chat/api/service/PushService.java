package de.braretix.chat.api.service;

import de.braretix.chat.api.model.PushPlatform;
import de.braretix.onx.authorization.business.AuthorizationContext;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Service that (un-)registers app push notifications.
 */
@ParametersAreNonnullByDefault
public interface PushService {

  /**
   * Registers a push token for the currently logged in user and the given platform.
   *
   * @param authCtx  the authorization context
   * @param platform the push platform
   * @param token    the push token
   * @return `true` iff a registration was inserted (i.e. token not yet registered), otherwise `false`
   */
  boolean register(AuthorizationContext authCtx, PushPlatform platform, String token);

  /**
   * Removes the given push registration for the currently logged in user and the given platform.
   *
   * @param authCtx  the authorization context
   * @param platform the push platform
   * @param token    the push token
   * @return `true` iff a registration was removed, otherwise `false`
   */
  boolean unregister(AuthorizationContext authCtx, PushPlatform platform, String token);
}
