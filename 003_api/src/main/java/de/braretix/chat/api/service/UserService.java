/*
 * Contract for finding chat users by id or by search filter, and for changing the caller's own
 * profile image. Every operation is scoped by the caller's AuthorizationContext.
 */
package de.braretix.chat.api.service;

import de.braretix.chat.api.model.User;
import de.braretix.onx.authorization.business.AuthorizationContext;

import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.web.multipart.MultipartFile;

@ParametersAreNonnullByDefault
public interface UserService {

  @Nonnull
  User user(AuthorizationContext authCtx, String id);

  @Nonnull
  Set<User> users(AuthorizationContext authCtx, Set<String> ids);

  /**
   * offset and limit select one page of the users matching filter.
   */
  @Nonnull
  List<User> users(AuthorizationContext authCtx, String filter, int offset, int limit);

  @Nonnull
  User updateImage(AuthorizationContext authCtx, MultipartFile image);

  @Nonnull
  User deleteImage(AuthorizationContext authCtx);
}
