/*
 * Opens the registration page for a tenant invitation link. The invite code is passed to
 * TenantInvitationService, and the returned invitation supplies the tenant id. The trimmed code
 * and the tenant id are handed to the registration page as attributes. When a handler of this
 * controller throws PermissionDeniedException, the local exception handler renders the
 * invalid-hash page instead of an error.
 */
package de.braretix.onx.authorization.presentation.server;

import com.ellebex.toro.common.shared.model.PermissionDeniedException;
import com.google.common.collect.ImmutableMap;

import de.braretix.onx.authorization.business.AuthorizationCheckContext;
import de.braretix.onx.authorization.business.AuthorizationContext;
import de.braretix.onx.authorization.business.SessionAuthorizationContextProvider;
import de.braretix.onx.server.JucoNgService;
import de.braretix.onx.server.model.LoginNgPage;
import de.braretix.onx.tenantinvitation.business.impl.TenantInvitationService;
import de.braretix.onx.tenantinvitation.model.TenantInvitation;

import java.io.IOException;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class RegistrationController {
  private final JucoNgService _jucoNgService;
  private final SessionAuthorizationContextProvider _authorizationContextProvider;
  private final TenantInvitationService _tenantInvitationService;

  @Autowired
  @ParametersAreNonnullByDefault
  public RegistrationController(
      final JucoNgService jucoNgService,
      final SessionAuthorizationContextProvider authorizationContextProvider,
      final TenantInvitationService tenantInvitationService
      ) {
    _jucoNgService = jucoNgService;
    _authorizationContextProvider = authorizationContextProvider;
    _tenantInvitationService = tenantInvitationService;
  }

  @CheckForNull
  @RequestMapping(value = "/registerTenant/{tenantInviteCode}", produces = "text/html")
  public ModelAndView registerForTenant(
      @Nonnull final HttpServletRequest request,
      @Nonnull final HttpServletResponse response,
      @Nonnull @PathVariable("tenantInviteCode") final String tenantInviteCode
  ) throws IOException {
    // The context is resolved before the code is checked, and it is the one passed to the page.
    final AuthorizationCheckContext authCtx = _authorizationContextProvider.getAuthorizationCheckContextForLoggedInOrNotLoggedInUser();
    // The raw, untrimmed code is checked; only the page attribute below is trimmed.
    final TenantInvitation tenantInvitation = _tenantInvitationService.checkTenantInvitationCode(tenantInviteCode);
    // ImmutableMap.of rejects null values; trimToEmpty turns a null code into "" and strips
    // surrounding whitespace, so " abc " becomes "abc". The tenant id is passed in its string
    // form.
    final ImmutableMap<String, String> additionalAttributes = ImmutableMap.of(
            "invitationHash",
            StringUtils.trimToEmpty(tenantInviteCode),
            "tenantId",
            tenantInvitation.getTenantId().asString());
    return _jucoNgService.loginNgPage(
            LoginNgPage.REGISTRATION,
            additionalAttributes,
            request,
            response,
            authCtx
    );
  }

  /**
   * Spring applies this handler only to exceptions from this controller's handlers. It takes the
   * full authorization context for the current request instead of the check context used above.
   */
  @Nonnull
  @ExceptionHandler(PermissionDeniedException.class)
  ModelAndView onPermissionDenied(
      final PermissionDeniedException permissionDeniedException,
      final HttpServletRequest request,
      final HttpServletResponse response) throws IOException {
    final AuthorizationContext authCtx = _authorizationContextProvider.getAuthorizationContextForCurrentUser(request);

    // Empty attributes: the invalid-hash page gets neither the hash nor a tenant id.
    return _jucoNgService.loginNgPage(
        LoginNgPage.REGISTRATION_INVALID_HASH,
        ImmutableMap.of(),
        request,
        response,
        authCtx);
  }
}
