/*
 * Sends the confirmation link for a changed mail address. The link is the system domain prefix
 * plus "/newMail/" plus the given code. It goes to the new address rather than the person's
 * current one, with subject and text in the person's language, from the mail.from address.
 */
package de.braretix.onx.mail.business;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.stereotype.Service;

import de.braretix.onx.common.business.I18nService;
import de.braretix.onx.common.business.ServerUrlUtil;
import de.braretix.onx.person.model.DBPerson;
import de.braretix.onx.person.shared.i18n.NewMailMessages;

/**
 * Mails the confirmation link of a new mail address (/newMail/{code}) to that address, in the
 * person's language.
 */
@Service
@ParametersAreNonnullByDefault
public class NewMailMailService {

  private final JavaMailSender _mailSender;
  private final I18nService _i18nService;
  private final ServerUrlUtil _serverUrlUtil;
  private final String _from;

  @Autowired
  public NewMailMailService(final JavaMailSender mailSender, final I18nService i18nService,
      final ServerUrlUtil serverUrlUtil, @Value("${mail.from}") final String from) {
    _mailSender = mailSender;
    _i18nService = i18nService;
    _serverUrlUtil = serverUrlUtil;
    _from = from;
  }

  public void sendConfirmationLink(final DBPerson person, final String newMail, final String code) {
    // The language comes from the person, not from the new address.
    final NewMailMessages messages = _i18nService.createProxy(NewMailMessages.class, person.getLanguageId());
    final SimpleMailMessage mail = new SimpleMailMessage();
    mail.setFrom(_from);
    // Sending to the new address means only someone who receives mail there can follow the link.
    mail.setTo(newMail);
    mail.setSubject(messages.newMailSubject());
    // E.g. the code "abc" gives the prefix followed by "/newMail/abc"; the code is joined
    // unencoded.
    mail.setText(messages.newMailText(_serverUrlUtil.getSystemDomainPrefix() + "/newMail/" + code));
    _mailSender.send(mail);
  }
}
