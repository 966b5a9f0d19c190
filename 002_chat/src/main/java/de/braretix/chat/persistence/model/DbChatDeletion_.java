/*
 * Metamodel for chat deletion records, which link a chat UUID to a profile string. Extending
 * DbAuditModel_ also exposes createdAt and updatedAt to criteria queries on this entity.
 */
package de.braretix.chat.persistence.model;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * Сущность данных для удаленных в постоянном хранилище чатов.
 */
@StaticMetamodel(DbChatDeletion.class)
public abstract class DbChatDeletion_ extends de.braretix.chat.persistence.model.DbAuditModel_ {

	public static volatile SingularAttribute<DbChatDeletion, java.util.UUID> chatId;
	/**
	 * The profile key is a String, while chatId is a UUID.
	 */
	public static volatile SingularAttribute<DbChatDeletion, java.lang.String> profileId;

	public static final java.lang.String CHAT_ID = "chatId";
	public static final java.lang.String PROFILE_ID = "profileId";

}
