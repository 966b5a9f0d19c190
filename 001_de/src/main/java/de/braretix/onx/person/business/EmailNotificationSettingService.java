/*
 * Reads and writes at most one row per person in email_notification_setting. getSettings maps that
 * row into an EmailNotificationSettingsBean, or builds fixed defaults when the person has no row.
 * updateSettings upserts the row, so the first save creates it and each later save overwrites both
 * flags.
 */
package de.braretix.onx.person.business;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.person.shared.model.EmailNotificationSettings;
import de.braretix.onx.person.shared.model.EmailNotificationSettingsBean;

/**
 * The persons' e-mail notification settings (table email_notification_setting, which the chat
 * service's migration reads: notifications_enabled is the chat mails). A person without a row gets
 * the mails that concern them and no chat mails, as the chat service's default.
 */
@Service
@ParametersAreNonnullByDefault
public class EmailNotificationSettingService {

  private final JdbcTemplate _jdbcTemplate;

  @Autowired
  public EmailNotificationSettingService(final JdbcTemplate jdbcTemplate) {
    _jdbcTemplate = jdbcTemplate;
  }

  @Nonnull
  public EmailNotificationSettingsBean getSettings(final PersonId personId) {
    final List<EmailNotificationSettingsBean> rows = _jdbcTemplate.query(
        "SELECT concerns_me, notifications_enabled FROM email_notification_setting WHERE person_id = ?",
        (row, i) -> new EmailNotificationSettingsBean(personId, true, row.getBoolean("concerns_me"),
            row.getBoolean("notifications_enabled")),
        personId.getId());
    // No row yet: mails that concern the person are on and chat mails are off. These are the same
    // values a saved row holding true and false would give.
    return rows.isEmpty() ? new EmailNotificationSettingsBean(personId, true, true, false) : rows.get(0);
  }

  public void updateSettings(final PersonId personId, final EmailNotificationSettings settings) {
    // ON CONFLICT (person_id) turns a repeated save into an update that keeps create_date and
    // refreshes modify_date. isChatEmailNotificationEnabled is stored as notifications_enabled,
    // and isEmailNotificationConcernMe as concerns_me.
    _jdbcTemplate.update("INSERT INTO email_notification_setting (person_id, concerns_me, notifications_enabled, "
        + "create_date, modify_date) VALUES (?, ?, ?, now(), now()) ON CONFLICT (person_id) DO UPDATE SET "
        + "concerns_me = EXCLUDED.concerns_me, notifications_enabled = EXCLUDED.notifications_enabled, "
        + "modify_date = now()", personId.getId(), settings.isEmailNotificationConcernMe(),
        settings.isChatEmailNotificationEnabled());
  }
}
