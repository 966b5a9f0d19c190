/*
 * Metamodel for records of participants removed from a chat, kept for synchronization. Each record
 * pairs a chat UUID with a profile string, carries its own UUID id and inherits the audit
 * timestamps.
 */
package de.braretix.chat.persistence.model;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * Сущность данных для участников, удалённых из чата, для синхронизации.
 */
@StaticMetamodel(DbRemovedParticipantProfileForSync.class)
public abstract class DbRemovedParticipantProfileForSync_ extends de.braretix.chat.persistence.model.DbAuditModel_ {

	public static volatile SingularAttribute<DbRemovedParticipantProfileForSync, java.util.UUID> chatId;
	public static volatile SingularAttribute<DbRemovedParticipantProfileForSync, java.lang.String> profileId;
	/**
	 * This UUID id is separate from the chatId and profileId pair, so a filter by chat and profile
	 * goes through the two key attributes, not through id.
	 */
	public static volatile SingularAttribute<DbRemovedParticipantProfileForSync, java.util.UUID> id;

	public static final java.lang.String CHAT_ID = "chatId";
	public static final java.lang.String PROFILE_ID = "profileId";
	public static final java.lang.String ID = "id";

}
