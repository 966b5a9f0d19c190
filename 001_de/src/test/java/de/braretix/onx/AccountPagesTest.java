/*
 * MockMvc tests of the account pages, using helpers inherited from WebAppTest to write rows,
 * create persons, change settings and send requests. Each test first checks the login-ng page and
 * its model that a link renders. It then reuses the link to check one-time use or a blocked
 * account. Last, it flips a setting and checks the redirect or the disabled behaviour.
 */
package de.braretix.onx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.cookie;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * Registration, activation, new password and new mail: each renders its login-ng page, or
 * redirects to the new login page.
 */
class AccountPagesTest extends WebAppTest {

  @Test
  void registrationNeedsAValidInvitation() throws Exception {
    // The invitation belongs to TENANT. The page gets the code and the tenant id, as a string, in
    // its params map.
    jdbc.update("INSERT INTO tenant_invitation (code, tenant_id) VALUES ('invite-1', ?)", TENANT);
    mvc.perform(get("/registerTenant/invite-1"))
        .andExpect(view().name("login_ng_page"))
        .andExpect(model().attribute("page", "register"))
        .andExpect(model().attribute("params", Map.of("invitationHash", "invite-1", "tenantId", TENANT.toString())));
    // A code with no invitation row renders the invalid-hash page rather than the form.
    mvc.perform(get("/registerTenant/unknown")).andExpect(model().attribute("page", "registerInvalidHash"));
    setting("newLoginPage.enabled", "true");
    // With the new login page on, the same link redirects to /registration/<code> instead of
    // rendering.
    mvc.perform(get("/registerTenant/invite-1")).andExpect(redirectedUrl("/registration/invite-1"));
  }

  @Test
  void activationSucceedsIsBlockedOrFails() throws Exception {
    mvc.perform(get("/requestActivation")).andExpect(model().attribute("page", "requestActivation"));
    // Two persons with non-active statuses, each given its own activation token, so the test can
    // tell activation apart from blocking.
    final long inactive = person("INACTIVE", false);
    jdbc.update("UPDATE person SET activation_token = 'token-1' WHERE id = ?", inactive);
    final long blocked = person("BLOCKED", false);
    jdbc.update("UPDATE person SET activation_token = 'token-2' WHERE id = ?", blocked);

    mvc.perform(get("/activateAccount/token-1")).andExpect(model().attribute("page", "accountActivationReadyForLogin"));
    // The first use of the token sets the status to ACTIVE.
    assertEquals("ACTIVE", jdbc.queryForObject("SELECT status FROM person WHERE id = ?", String.class, inactive));
    // A second use of the same token gives the error page, so a token activates only once.
    mvc.perform(get("/activateAccount/token-1")).andExpect(model().attribute("page", "accountActivationReadyError"));
    // The blocked account's token shows the blocked page, not an activation.
    mvc.perform(get("/activateAccount/token-2")).andExpect(model().attribute("page", "accountActivationAccountBlocked"));
    // without activation by opt-in, no link activates, and no activation is offered
    setting("activation.optIn.enabled", "false");
    // With opt-in off, even the blocked account's token gets only the generic error page.
    mvc.perform(get("/activateAccount/token-2")).andExpect(model().attribute("page", "accountActivationReadyError"));
    mvc.perform(get("/requestActivation")).andExpect(redirectedUrl("/html"));
  }

  @Test
  void newPasswordLinkIsCheckedAndTrustsTheDevice() throws Exception {
    mvc.perform(get("/requestNewPassword")).andExpect(model().attribute("page", "requestNewPassword"));
    final long person = person("ACTIVE", false);
    final long blocked = person("BLOCKED", false);
    // Keys are "<person id>.<suffix>": one valid for an hour, one that expired an hour ago for the
    // same person, and one valid key for the blocked person.
    jdbc.update("INSERT INTO password_reset_key VALUES (?, ?, now() + INTERVAL '1 hour'), (?, ?, now() - INTERVAL '1 hour'), "
        + "(?, ?, now() + INTERVAL '1 hour')", person + ".ok", person, person + ".old", person, blocked + ".b", blocked);

    // A valid key renders the form with the code as its param, sets the just-trusted-device
    // cookie, and stores exactly one trusted_device row for the person.
    mvc.perform(get("/newPassword/" + person + ".ok"))
        .andExpect(model().attribute("page", "setNewPassword"))
        .andExpect(model().attribute("params", Map.of("code", person + ".ok")))
        .andExpect(cookie().exists("just-trusted-device"));
    assertEquals(1, jdbc.queryForObject("SELECT count(*) FROM trusted_device WHERE person_id = ?", Integer.class, person));
    mvc.perform(get("/newPassword/" + person + ".old")).andExpect(model().attribute("page", "setNewPasswordExpired"));
    mvc.perform(get("/newPassword/" + blocked + ".b"))
        .andExpect(model().attribute("page", "setNewPasswordAccountBlocked"));
    // An id with no person gives the inexistent page. A known person with an unknown key, or a
    // code not in the <id>.<suffix> form, gives the invalid page.
    mvc.perform(get("/newPassword/999999999.x"))
        .andExpect(model().attribute("page", "setNewPasswordAccountInexistent"));
    mvc.perform(get("/newPassword/" + person + ".unknown")).andExpect(model().attribute("page", "setNewPasswordInvalid"));
    mvc.perform(get("/newPassword/garbage")).andExpect(model().attribute("page", "setNewPasswordInvalid"));
    // With password reset off, both the request page and a key that was valid before redirect to
    // /html.
    setting("passwordReset.enabled", "false");
    mvc.perform(get("/requestNewPassword")).andExpect(redirectedUrl("/html"));
    mvc.perform(get("/newPassword/" + person + ".ok")).andExpect(redirectedUrl("/html"));
  }

  @Test
  void newMailIsActivatedOnce() throws Exception {
    final long person = person("ACTIVE", false);
    // A random address, so the new mail cannot clash with any other person's.
    final String newMail = UUID.randomUUID() + "@example.org";
    jdbc.update("UPDATE person SET new_mail = ?, new_mail_code = 'mail-1' WHERE id = ?", newMail, person);
    mvc.perform(get("/newMail/mail-1")).andExpect(model().attribute("page", "newMail"));
    // Opening the link moves new_mail into the person's mail.
    assertEquals(newMail, email(person));
    // The code is spent after one use, so the second request shows the failure page.
    mvc.perform(get("/newMail/mail-1")).andExpect(model().attribute("page", "newMailFailure"));
    setting("newLoginPage.enabled", "true");
    // With the new login page on, the same failure becomes a redirect.
    mvc.perform(get("/newMail/mail-1")).andExpect(redirectedUrl("/account/mail/newMailFailed"));
  }
}
