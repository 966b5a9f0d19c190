/*
 * Checks that the chat RPC's presence answer follows a member's real XMPP login, and that the
 * admin sync jobs give that member's client the admin as a roster contact and a subscription to
 * the chat's pubsub node. The first test seeds a two-person multi-user chat through JDBC, asks for
 * presence over a signed-in admin session, runs both sync jobs, then logs the member in with Smack
 * through connect and inspects roster and subscriptions. The second test issues the same presence
 * call from a browser page through a JavaScript hook, once before and once while the member is
 * connected. connect signs a one-minute HS256 JWT with the chat service's ejabberd secret and
 * trusts only the certificate that ejabberd serves from a file.
 */
package de.braretix.onx.conversation;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.Date;
import java.util.UUID;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.htmlunit.BrowserVersion;
import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlPage;
import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.pubsub.PubSubManager;
import org.jivesoftware.smackx.pubsub.Subscription;
import org.junit.jupiter.api.Test;
import org.jxmpp.jid.impl.JidCreate;
import org.springframework.beans.factory.config.YamlPropertiesFactoryBean;
import org.springframework.core.io.FileSystemResource;
import org.springframework.mock.web.MockHttpSession;

import com.ellebex.toro.admin.presentation.client.AdminController;
import com.google.gwt.user.server.Base64Utils;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import de.braretix.onx.GwtRpcTest;
import de.braretix.onx.chat.shared.model.JabberPresence;
import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.conversation.presentation.shared.ChatController;

/**
 * Presence through the chat RPC, and the admin jobs on ejabberd (Jabber contacts, chat nodes), as an
 * XMPP client (Smack) of the person sees them.
 */
class ChatPresenceTest extends GwtRpcTest {

  /**
   * Person JIDs are built as personId@DOMAIN, and the pubsub service is addressed as
   * pubsub.DOMAIN.
   */
  private static final String DOMAIN = "chat.localhost";

  @Test
  void presenceContactsAndChatNodesComeFromEjabberd() throws Exception {
    final long admin = person("ACTIVE", true);
    final long member = person("ACTIVE", false);
    final UUID chat = UUID.randomUUID();
    jdbc.update("INSERT INTO conversation (id, type, tenant_id) VALUES (?, 'MULTI_USER_CHAT', ?)", chat, TENANT);
    // Both rows are inserted as not deleted, so admin and member each count as participants of the
    // chat.
    jdbc.update("INSERT INTO conversation_participant (conversation_id, participant_id, deleted, "
        + "deleted_with_conversation) VALUES (?, ?, FALSE, FALSE), (?, ?, FALSE, FALSE)", chat, admin, chat, member);
    final MockHttpSession session = signIn(admin);
    // A fresh session that never signed in must not get an //OK answer.
    assertThat(presence(new MockHttpSession(), member)).doesNotStartWith("//OK");
    // No client of the member is connected yet, so ejabberd reports it as offline.
    assertThat(presence(session, member)).isEqualTo(answer(JabberPresence.OFFLINE));
    // Both jobs run before the member logs in, because the roster and subscription checks below
    // depend on what they set up.
    assertThat(call(session, AdminController.class, "syncAllJabberContacts")).isEqualTo(OK);
    assertThat(call(session, AdminController.class, "syncConversationNodes")).isEqualTo(OK);

    final XMPPTCPConnection client = connect(member);
    try {
      assertThat(presence(session, member)).isEqualTo(answer(JabberPresence.ONLINE));
      final Roster roster = Roster.getInstanceFor(client);
      // reloadAndWait blocks until the server's roster has arrived, so getEntries is not read from
      // a still-empty roster.
      roster.reloadAndWait();
      assertThat(roster.getEntries()).extracting(entry -> entry.getJid().toString()).contains(admin + "@" + DOMAIN);
      // The node of a chat is named "CHAT," followed by the conversation id.
      assertThat(PubSubManager.getInstanceFor(client, JidCreate.bareFrom("pubsub." + DOMAIN)).getSubscriptions())
          .extracting(Subscription::getNode).contains("CHAT," + chat);
    } finally {
      // Disconnecting in finally keeps a failed assertion from leaving the member online for later
      // tests.
      client.disconnect();
    }
  }

  @Test
  void clientAsksThePresenceOverGwtRpc() throws Exception {
    final long member = person("ACTIVE", false);
    try (WebClient browser = new WebClient(BrowserVersion.CHROME)) {
      final HtmlPage page = openShell(browser, person("ACTIVE", false));
      // First call while the member is offline; the 2000 ms wait lets the asynchronous RPC answer
      // arrive.
      page.executeJavaScript("jucoTest.presence(" + member + ")");
      browser.waitForBackgroundJavaScript(2000);
      final XMPPTCPConnection client = connect(member);
      try {
        // Same call again, now while the member's Smack connection is logged in.
        page.executeJavaScript("jucoTest.presence(" + member + ")");
        browser.waitForBackgroundJavaScript(2000);
      } finally {
        client.disconnect();
      }
      // The hook collects answers in order, so the joined string proves OFFLINE came first and
      // ONLINE second.
      assertThat(page.executeJavaScript("jucoTest.received.join('|')").getJavaScriptResult())
          .hasToString("presence OFFLINE|presence ONLINE");
    }
  }

  private String presence(final MockHttpSession session, final long personId) throws Exception {
    // The person id is passed as GWT RPC encodes a long, in Base64 form, inside the serialized
    // request.
    return call(session, ChatController.class, "getPresenceByUserId", PersonId.class.getName(),
        typeName(PersonId.class), "1|5|6|" + Base64Utils.toBase64(personId) + "|");
  }

  private static String answer(final JabberPresence presence) {
    // Expected GWT RPC response: the enum's ordinal, then a string table holding the enum's type
    // name.
    return "//OK[" + presence.ordinal() + ",1,[\"" + typeName(JabberPresence.class) + "\"],0,7]";
  }

  /** Logs in to ejabberd as the apps do: with a JWT of the chat service's ejabberd secret. */
  private static XMPPTCPConnection connect(final long personId) throws Exception {
    final YamlPropertiesFactoryBean chatSettings = new YamlPropertiesFactoryBean();
    // The path is relative to the working directory, so the test only finds the settings when run
    // from its own module's directory.
    chatSettings.setResources(new FileSystemResource("../002_chat/src/main/resources/application.yml"));
    // The jid claim names the person, and the token expires 60_000 ms (one minute) after creation,
    // long enough for the login.
    final SignedJWT token = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256), new JWTClaimsSet.Builder()
        .claim("jid", personId + "@" + DOMAIN).expirationTime(new Date(System.currentTimeMillis() + 60_000)).build());
    // The secret is stored Base64-encoded; its decoded bytes are the HMAC key.
    token.sign(new MACSigner(Base64.getDecoder().decode(
        chatSettings.getObject().getProperty("just.common.jwt.ejabberd.secretKey"))));
    final KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
    // load(null, null) creates an empty key store, so the handshake is checked against this one
    // certificate alone.
    trusted.load(null, null);
    try (FileInputStream in = new FileInputStream("/tmp/just-ejabberd/tls/localhost.crt")) {
      trusted.setCertificateEntry("ejabberd", CertificateFactory.getInstance("X.509").generateCertificate(in));
    }
    final TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trust.init(trusted);
    // SecurityMode.required refuses an unencrypted stream; the user name is the bare person id and
    // the password is the serialized JWT.
    final XMPPTCPConnection connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
        .setXmppDomain(DOMAIN).setHost("localhost").setPort(5222).setSecurityMode(SecurityMode.required)
        .setCustomX509TrustManager((X509TrustManager) trust.getTrustManagers()[0])
        .setUsernameAndPassword(String.valueOf(personId), token.serialize()).build());
    // Returns a logged-in connection that the caller must disconnect.
    connection.connect().login();
    return connection;
  }
}
