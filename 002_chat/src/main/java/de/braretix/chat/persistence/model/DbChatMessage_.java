/*
 * Metamodel for a chat message. It gives criteria queries the chat key, author, text, type and the
 * ordered list of attachments, plus the inherited audit timestamps.
 */
package de.braretix.chat.persistence.model;

import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * Сущность данных для сообщения в чате в постоянном хранилище.
 */
@StaticMetamodel(DbChatMessage.class)
public abstract class DbChatMessage_ extends de.braretix.chat.persistence.model.DbAuditModel_ {

	/**
	 * This is a ListAttribute rather than a singular one, so it is used with join or listJoin to
	 * reach the DbChatMessageAttachment rows of a message.
	 */
	public static volatile ListAttribute<DbChatMessage, DbChatMessageAttachment> attachments;
	public static volatile SingularAttribute<DbChatMessage, java.util.UUID> chatId;
	/**
	 * The type is nested in DbChatMessage's Companion, so predicates on it must use values of that
	 * nested type.
	 */
	public static volatile SingularAttribute<DbChatMessage, DbChatMessage.Companion.ChatMessageType> messageType;
	/**
	 * The author is a String key, matching the String profile ids used by other entities in this
	 * package.
	 */
	public static volatile SingularAttribute<DbChatMessage, java.lang.String> author;
	public static volatile SingularAttribute<DbChatMessage, java.util.UUID> id;
	public static volatile SingularAttribute<DbChatMessage, java.lang.String> message;

	public static final java.lang.String ATTACHMENTS = "attachments";
	public static final java.lang.String CHAT_ID = "chatId";
	public static final java.lang.String MESSAGE_TYPE = "messageType";
	public static final java.lang.String AUTHOR = "author";
	public static final java.lang.String ID = "id";
	public static final java.lang.String MESSAGE = "message";

}
