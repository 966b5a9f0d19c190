// Stands in for nothing: this is a real mail server (GreenMail from Maven Central) that takes the onx web app's mails
// over SMTP (spring.mail.host/port; 001_de de.braretix.onx.mail.business.ImportResultMailService) and keeps them.
package de.braretix.stubs.services;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

/** SMTP on {@code localhost:port}; every mail it received is kept, whoever it is for. */
@ParametersAreNonnullByDefault
public final class MailServer implements AutoCloseable {

    private final GreenMail _greenMail;

    private MailServer(GreenMail greenMail) {
        _greenMail = greenMail;
    }

    @Nonnull
    public static MailServer start(int port) {
        final GreenMail greenMail = new GreenMail(new ServerSetup(port, "localhost", ServerSetup.PROTOCOL_SMTP));
        greenMail.start();
        return new MailServer(greenMail);
    }

    public int port() {
        return _greenMail.getSmtp().getPort();
    }

    /** The mails received so far, oldest first. */
    @Nonnull
    public MimeMessage[] receivedMessages() {
        return _greenMail.getReceivedMessages();
    }

    @Override
    public void close() {
        _greenMail.stop();
    }
}
