package de.braretix.chat.persistence.model;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * Сущность данных для участника чата в постоянном хранилище.
 */
@StaticMetamodel(DbChatParticipant.class)
public abstract class DbChatParticipant_ extends de.braretix.chat.persistence.model.DbAuditModel_ {

	/**
	 * participantId is a String, while chatId is a UUID. Parameters bound against these handles
	 * must use those types.
	 */
	public static volatile SingularAttribute<DbChatParticipant, java.lang.String> participantId;
	/**
	 * permissionType uses de.braretix.chat.model.PermissionType, so values compared against it
	 * must come from that enum.
	 */
	public static volatile SingularAttribute<DbChatParticipant, de.braretix.chat.model.PermissionType> permissionType;
	public static volatile SingularAttribute<DbChatParticipant, java.util.UUID> chatId;

	/**
	 * These names must match the DbChatParticipant fields for string-based query paths.
	 */
	public static final java.lang.String PARTICIPANT_ID = "participantId";
	public static final java.lang.String PERMISSION_TYPE = "permissionType";
	public static final java.lang.String CHAT_ID = "chatId";

}
