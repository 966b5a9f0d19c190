/*
 * Mails an import's outcome to the person who started it. It looks the person up and builds a
 * message proxy in that person's language. It then turns the statistics into an ImportResult and
 * sends a plain-text mail with the created, updated and removed counts, from the mail.from
 * address.
 */
package de.braretix.onx.mail.business;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.stereotype.Service;

import de.braretix.onx.common.business.I18nService;
import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.migration.business.model.ImportStatistics;
import de.braretix.onx.migration.shared.i18n.ImportMessages;
import de.braretix.onx.migration.shared.model.ImportResult;
import de.braretix.onx.person.business.PersonService;
import de.braretix.onx.person.model.DBPerson;

/**
 * Mails the result of an import to the person who started it, in their language.
 */
@Service
@ParametersAreNonnullByDefault
public class ImportResultMailService {

  private final JavaMailSender _mailSender;
  private final PersonService _personService;
  private final I18nService _i18nService;
  private final String _from;

  @Autowired
  public ImportResultMailService(final JavaMailSender mailSender, final PersonService personService,
      final I18nService i18nService, @Value("${mail.from}") final String from) {
    _mailSender = mailSender;
    _personService = personService;
    _i18nService = i18nService;
    _from = from;
  }

  public void sendImportResult(final PersonId recipient, final ImportStatistics statistics) {
    final DBPerson person = _personService.getPersonById(recipient);
    // A recipient who cannot be found gets no mail, and the call returns without error.
    if (person == null) {
      return;
    }
    // The proxy picks texts by the person's language id, so subject and body both follow that
    // language.
    final ImportMessages messages = _i18nService.createProxy(ImportMessages.class, person.getLanguageId());
    final ImportResult result = statistics.toImportResult();
    final SimpleMailMessage mail = new SimpleMailMessage();
    mail.setFrom(_from);
    mail.setTo(person.getEmail());
    mail.setSubject(messages.importResultMailSubject());
    // The three counts fill the text's placeholders in this order: created, updated, removed.
    mail.setText(messages.importResultMailText(result.getCreated(), result.getUpdated(), result.getRemoved()));
    // Nothing here catches or retries, so a failed send reaches the caller as the mail sender's
    // exception.
    _mailSender.send(mail);
  }
}
