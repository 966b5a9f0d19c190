package de.braretix.onx.chat.integration.admin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientException;

import com.google.common.xml.XmlEscapers;

import de.braretix.onx.authorization.business.AuthorizationCheckContextWithUserId;
import de.braretix.onx.chat.shared.model.JabberPresence;
import de.braretix.onx.common.shared.model.PersonId;

/**
 * The web app's chats and persons in ejabberd: presence, the persons' Jabber contacts and the
 * pubsub nodes of the group chats and their user groups ("CHAT,&lt;uuid&gt;",
 * "USER_GROUP,&lt;uuid&gt;" on pubsub.&lt;domain&gt;, as the chat service names them), driven through its REST API as the system user.
 */
@Service
@ParametersAreNonnullByDefault
public class XmppService {

  private static final Logger LOG = LoggerFactory.getLogger(XmppService.class);

  private final EjabberdClient _ejabberd;
  private final JdbcTemplate _jdbcTemplate;

  @Autowired
  public XmppService(final EjabberdClient ejabberd, final JdbcTemplate jdbcTemplate) {
    _ejabberd = ejabberd;
    _jdbcTemplate = jdbcTemplate;
  }

  /**
   * ONLINE while the person has a session on the chat server, UNKNOWN when the server cannot be
   * asked; only for a signed-in caller.
   */
  @Nonnull
  public JabberPresence getPresenceByUserId(final PersonId personId, final AuthorizationCheckContextWithUserId ctx) {
    // Called only to refuse an anonymous caller; the id itself is not used.
    ctx.getUserId();
    final String jid = _ejabberd.jid(personId.getId());
    try {
      // Lists every session on the server, each a full JID with its resource.
      final String[] sessions = _ejabberd.call("connected_users", Map.of(), String[].class);
      for (String session : sessions) {
        // The "/" limits the match to this JID's resources: "42@d" matches "42@d" and "42@d/web"
        // but not "42@dx/web".
        if (session.equals(jid) || session.startsWith(jid + "/")) {
          return JabberPresence.ONLINE;
        }
      }
      return JabberPresence.OFFLINE;
    } catch (RestClientException e) {
      LOG.warn("Cannot ask ejabberd for the presence of {}", jid, e);
      return JabberPresence.UNKNOWN;
    }
  }

  /**
   * Adds each active person's chat partners (the active persons they share a chat with) to their
   * roster, both subscribed to the other's presence.
   */
  public void syncContacts() {
    // The self-join pairs each participant with every other one in the same chat, in both
    // directions, so both rosters get the item. DISTINCT adds a pair that shares several chats
    // only once.
    final List<Map<String, Object>> contacts = _jdbcTemplate.queryForList("SELECT DISTINCT a.participant_id AS owner, "
        + "c.id AS contact, c.first_name, c.last_name FROM conversation_participant a "
        + "JOIN conversation_participant b ON b.conversation_id = a.conversation_id AND b.participant_id <> a.participant_id "
        + "JOIN person o ON o.id = a.participant_id JOIN person c ON c.id = b.participant_id "
        + "WHERE NOT a.deleted AND NOT b.deleted AND o.status = 'ACTIVE' AND c.status = 'ACTIVE'");
    for (Map<String, Object> contact : contacts) {
      // run throws on the first failed item, which ends the sync; items already added stay.
      _ejabberd.run("add_rosteritem", Map.of("localuser", contact.get("owner").toString(),
          "localhost", _ejabberd.getDomain(), "user", contact.get("contact").toString(), "host",
          _ejabberd.getDomain(), "nick", (contact.get("first_name") + " " + contact.get("last_name")).trim(),
          "group", "", "subs", "both"));
    }
    LOG.info("{} Jabber contacts synchronized in ejabberd", contacts.size());
  }

  /**
   * Deletes and creates anew the pubsub node of each group chat, and subscribes its participants.
   */
  public void clearAndSyncConversationNodes() {
    // The LEFT JOIN keeps chats without participants, so their node is still recreated, left
    // empty.
    clearAndSyncNodes("CHAT,", "SELECT c.id, p.participant_id AS member FROM conversation c "
        + "LEFT JOIN conversation_participant p ON p.conversation_id = c.id AND NOT p.deleted "
        + "WHERE c.type = 'MULTI_USER_CHAT'");
  }

  /**
   * Deletes and creates anew the pubsub node of each user group that takes part in a chat (the chat
   * service publishes a chat's messages there too), and subscribes its members.
   */
  public void clearAndSyncUserGroupNodes() {
    // The join to conversations only limits the rows to groups in a chat. The LEFT JOIN keeps
    // groups without members.
    clearAndSyncNodes("USER_GROUP,", "SELECT DISTINCT g.id, m.person_id AS member FROM user_group g "
        + "JOIN conversation_user_group c ON c.user_group_id = g.id AND NOT c.deleted "
        + "LEFT JOIN user_group_member m ON m.user_group_id = g.id");
  }

  private void clearAndSyncNodes(final String nodePrefix, final String membersQuery) {
    // Groups the rows by node id in query order.
    final Map<UUID, List<Long>> nodes = new LinkedHashMap<>();
    _jdbcTemplate.query(membersQuery, row -> {
      final List<Long> members = nodes.computeIfAbsent(row.getObject("id", UUID.class), id -> new ArrayList<>());
      // getLong gives 0 for SQL NULL; wasNull tells the member-less row of the LEFT JOIN from a
      // real id.
      final long member = row.getLong("member");
      if (!row.wasNull()) {
        members.add(member);
      }
    });
    nodes.forEach((id, members) -> {
      // Escaped for the single-quoted attributes of the stanzas.
      final String node = XmlEscapers.xmlAttributeEscaper().escape(nodePrefix + id);
      // Deleting first drops the node's old subscriptions and items before it is created anew.
      sendStanza("<pubsub xmlns='http://jabber.org/protocol/pubsub#owner'><delete node='" + node + "'/></pubsub>");
      // Access needs authorization and only publishers may publish. Items are not persisted, and
      // none is resent to new subscribers.
      sendStanza("<pubsub xmlns='http://jabber.org/protocol/pubsub'><create node='" + node + "'/><configure>"
          + "<x xmlns='jabber:x:data' type='submit'><field var='FORM_TYPE' type='hidden'>"
          + "<value>http://jabber.org/protocol/pubsub#node_config</value></field>"
          + "<field var='pubsub#access_model'><value>authorize</value></field>"
          + "<field var='pubsub#publish_model'><value>publishers</value></field>"
          + "<field var='pubsub#presence_based_delivery'><value>true</value></field>"
          + "<field var='pubsub#notify_retract'><value>false</value></field>"
          + "<field var='pubsub#persist_items'><value>false</value></field>"
          + "<field var='pubsub#send_last_published_item'><value>never</value></field>"
          + "</x></configure></pubsub>");
      // A node without members gets no subscriptions stanza.
      if (!members.isEmpty()) {
        sendStanza("<pubsub xmlns='http://jabber.org/protocol/pubsub#owner'><subscriptions node='" + node + "'>"
            + members.stream().map(member -> "<subscription jid='" + _ejabberd.jid(member) + "' subscription='subscribed'/>")
                .collect(Collectors.joining()) + "</subscriptions></pubsub>");
      }
    });
    LOG.info("{} nodes {}... synchronized in ejabberd", nodes.size(), nodePrefix);
  }

  private void sendStanza(final String pubsub) {
    // Sent as the system user to the pubsub service, with a random id for each IQ.
    _ejabberd.run("send_stanza", Map.of("from", "xmpp-system-user@" + _ejabberd.getDomain(), "to",
        "pubsub." + _ejabberd.getDomain(), "stanza", "<iq type='set' id='" + UUID.randomUUID() + "'>" + pubsub + "</iq>"));
  }
}
