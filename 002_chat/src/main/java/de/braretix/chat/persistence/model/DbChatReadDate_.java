/*
 * Metamodel recording when a profile last read a chat, keyed by the chat UUID and the profile
 * string. It also inherits the audit timestamps.
 */
package de.braretix.chat.persistence.model;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * Сущность данных для логов прочтения чатов пользователями в постоянном хранилище.
 */
@StaticMetamodel(DbChatReadDate.class)
public abstract class DbChatReadDate_ extends de.braretix.chat.persistence.model.DbAuditModel_ {

	public static volatile SingularAttribute<DbChatReadDate, java.util.UUID> chatId;
	public static volatile SingularAttribute<DbChatReadDate, java.lang.String> profileId;
	/**
	 * readDate is a separate Instant from the inherited createdAt and updatedAt, so "last read"
	 * queries must target this attribute.
	 */
	public static volatile SingularAttribute<DbChatReadDate, java.time.Instant> readDate;

	public static final java.lang.String CHAT_ID = "chatId";
	public static final java.lang.String PROFILE_ID = "profileId";
	public static final java.lang.String READ_DATE = "readDate";

}
