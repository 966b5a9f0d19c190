/*
 * Decides which optional actions the login pages offer. Account activation is offered only to a
 * user who is not authenticated, and only when opt-in activation is enabled in the settings;
 * requesting a new password follows the password-reset setting alone. getLoginPageConfig captures
 * these answers and the logged-in state in an immutable object when it is created, so later
 * settings changes do not alter a config already built.
 */
package de.braretix.onx.server.impl;

import com.ellebex.toro.admin.shared.server.superoperty.Settings;

import de.braretix.onx.authorization.business.AuthorizationCheckContext;
import de.braretix.onx.server.LoginPageVisibilityService;
import de.braretix.onx.server.model.LoginPageConfig;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class LoginPageVisibilityServiceImpl implements LoginPageVisibilityService {
	private final Settings _settings;

	@Autowired
	public LoginPageVisibilityServiceImpl(Settings settings) {
		_settings = settings;
	}

	@Override
	public boolean isActivationPossible(AuthorizationCheckContext authCtx) {
		return !authCtx.isAuthenticatedUser()
				&& _settings.isActivationViaOptInEnabled();
	}

	@Override
	public boolean isRequestNewPasswordPossible() {
		return _settings.isPasswordResetEnabled();
	}

	@Override
	public LoginPageConfig getLoginPageConfig(AuthorizationCheckContext authCtx) {
		// Passes this service in, so the config's values come from isActivationPossible and
		// isRequestNewPasswordPossible as they stand at this call.
		return new LoginPageConfigImpl(this, authCtx);
	}

	@ParametersAreNonnullByDefault
	private static class LoginPageConfigImpl implements LoginPageConfig {
		private final boolean _accountActivationPossible;
		private final boolean _requestNewPasswordPossible;
		private final boolean _isLoggedIn;

		/**
		 * All three values are read once here; the getters only return these snapshots.
		 */
		public LoginPageConfigImpl(LoginPageVisibilityService loginPageVisibilityService,
				AuthorizationCheckContext authCtx) {
			_isLoggedIn = authCtx.isAuthenticatedUser();
			_accountActivationPossible = loginPageVisibilityService.isActivationPossible(authCtx);
			_requestNewPasswordPossible = loginPageVisibilityService.isRequestNewPasswordPossible();
		}

		@Override
		public boolean isLoggedIn() {
			return _isLoggedIn;
		}

		@Override
		public boolean isAccountActivationPossible() {
			return _accountActivationPossible;
		}

		@Override
		public boolean isRequestNewPasswordPossible() {
			return _requestNewPasswordPossible;
		}
	}

}
