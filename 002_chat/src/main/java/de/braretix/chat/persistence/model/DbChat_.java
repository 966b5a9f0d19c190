/*
 * Metamodel for the chat entity. It covers tenant, type, title, sync and sort timestamps and the
 * last message reference, together with the inherited createdAt and updatedAt.
 */
package de.braretix.chat.persistence.model;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * Сущность данных для чата в постоянном хранилище
 */
@StaticMetamodel(DbChat.class)
public abstract class DbChat_ extends de.braretix.chat.persistence.model.DbAuditModel_ {

	/**
	 * The attribute name includes the "$1" suffix, and the TITLE$1 constant repeats it exactly, so
	 * name-based paths must use it unchanged.
	 */
	public static volatile SingularAttribute<DbChat, java.lang.String> title$1;
	public static volatile SingularAttribute<DbChat, java.util.UUID> tenantId;
	public static volatile SingularAttribute<DbChat, java.time.Instant> syncDate;
	/**
	 * sortDate and syncDate are distinct Instants from the inherited audit times; ordering chat
	 * lists should use sortDate.
	 */
	public static volatile SingularAttribute<DbChat, java.time.Instant> sortDate;
	public static volatile SingularAttribute<DbChat, java.util.UUID> id;
	/**
	 * The last message is stored as a bare UUID, not an entity attribute, so reaching the message
	 * needs an explicit equality on DbChatMessage_.id.
	 */
	public static volatile SingularAttribute<DbChat, java.util.UUID> lastMessageId;
	/**
	 * type is typed as de.braretix.chat.model.ChatType, so compared values must come from that
	 * type.
	 */
	public static volatile SingularAttribute<DbChat, de.braretix.chat.model.ChatType> type;

	public static final java.lang.String TITLE$1 = "title$1";
	public static final java.lang.String TENANT_ID = "tenantId";
	public static final java.lang.String SYNC_DATE = "syncDate";
	public static final java.lang.String SORT_DATE = "sortDate";
	public static final java.lang.String ID = "id";
	public static final java.lang.String LAST_MESSAGE_ID = "lastMessageId";
	public static final java.lang.String TYPE = "type";

}
