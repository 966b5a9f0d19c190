package de.braretix.onx.server.model;

import com.ellebex.toro.common.shared.util.UrlUtil;

import de.braretix.onx.server.JucoNgService;

import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Each constant pairs a page key with a URL builder for the new login UI; parameterised pages read
 * required values from the map.
 */
@ParametersAreNonnullByDefault
public enum LoginNgPage {
  /**
   * Forgot password
   */
  REQUEST_NEW_PASSWORD("requestNewPassword", "/account/password/requestNewPassword"),
  /**
   * New password form
   */
  SET_NEW_PASSWORD("setNewPassword", p -> "/account/password/setNewPassword/" + p.get("code")),
  /**
   * New password form: Account for requested mail account is blocked.
   */
  SET_NEW_PASSWORD_ACCOUNT_BLOCKED("setNewPasswordAccountBlocked",
      "/account/password/blockedAccount"),
  /**
   * New password form: Account for requested mail account not exists.
   */
  SET_NEW_PASSWORD_ACCOUNT_INEXISTENT("setNewPasswordAccountInexistent",
      "/account/password/inexistantAccount"),
  /**
   * New password form: Provided password reset token is expired
   */
  SET_NEW_PASSWORD_EXPIRED("setNewPasswordExpired", "/account/password/expiredLink"),
  /**
   * New password form: Invalid password reset token
   */
  SET_NEW_PASSWORD_INVALID("setNewPasswordInvalid", "/account/password/invalidLink"),
  /**
   * New mail verified message
   */
  NEW_MAIL("newMail", "/account/mail/newMailVerified"),
  /**
   * New mail verification failed message
   */
  NEW_MAIL_FAILURE("newMailFailure", "/account/mail/newMailFailed"),
  /**
   * Self Registration form
   */
  REGISTRATION("register", p -> "/registration/" + p.get("invitationHash")),
  /**
   * Self Registration invalid link message
   */
  REGISTRATION_INVALID_HASH("registerInvalidHash", "/registration/invalidHash"),
  /**
   * Account activation options: Request account activation mail or request new password
   */
  REQUEST_ACCOUNT_ACTIVATION("requestActivation", "/account/activation"),
  /**
   * Account activation message
   */
  ACCOUNT_ACTIVATION_SUCCEED("accountActivationReadyForLogin", "/account/activationSuccess"),
  /**
   * Account activation account blocked message
   */
  ACCOUNT_ACTIVATION_BLOCKED("accountActivationAccountBlocked", "/account/activationBlocked"),
  /**
   * Account activation failure message
   */
  ACCOUNT_ACTIVATION_FAILURE("accountActivationReadyError", "/account/activationFailure"),
  /**
   * Footer links to pages in general
   */
  FOOTER_TERMS("terms", UrlUtil.NEW_LOGIN_TERMS),
  FOOTER_PRIVACY("privacy", UrlUtil.NEW_LOGIN_PRIVACY),
  FOOTER_ABOUT("about", UrlUtil.NEW_LOGIN_ABOUT),
  FOOTER_HELP("help", UrlUtil.NEW_LOGIN_HELP),
  FOOTER_IMPRINT("imprint", UrlUtil.NEW_LOGIN_IMPRINT),
  FOOTER_PRESS("press", UrlUtil.NEW_LOGIN_PRESS),
  FOOTER_ARTICLES_OF_ASSOCIATION("articlesOfAssociation",
      UrlUtil.NEW_LOGIN_ARTICLES_OF_ASSOCIATION),
  ;

  private final String _page;
  /**
   * Maps request parameters to the target URL; constant-URL pages ignore the map entirely.
   */
  private final Function<Map<String, String>, String> _newLoginPageUrlCreator;

  /**
   * Wraps a fixed URL in a function that ignores its parameters, so both kinds of page share one
   * lookup path.
   */
  LoginNgPage(String page, String newLoginUrl) {
    this(page, p -> newLoginUrl);
  }

  LoginNgPage(String page, Function<Map<String, String>, String> newLoginPageUrlCreator) {
    _page = page;
    _newLoginPageUrlCreator = newLoginPageUrlCreator;
  }

  @Nonnull
  public String getPage() {
    return _page;
  }

  @Nonnull
  public String getNewLoginPageUrl(final Map<String, String> p) {
    return _newLoginPageUrlCreator.apply(p);
  }

  @Nonnull
  public String getNewLoginPageUrl() {
    return _newLoginPageUrlCreator.apply(JucoNgService.EMPTY_PARAMS);
  }
}
