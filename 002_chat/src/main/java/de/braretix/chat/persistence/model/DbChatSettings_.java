/*
 * Metamodel for per-profile, per-chat settings, addressed by the chat UUID and profile string
 * pair. It also inherits the audit timestamps.
 */
package de.braretix.chat.persistence.model;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * Сущность данных для настроек для чата в постоянном хранилище.
 */
@StaticMetamodel(DbChatSettings.class)
public abstract class DbChatSettings_ extends de.braretix.chat.persistence.model.DbAuditModel_ {

	public static volatile SingularAttribute<DbChatSettings, java.util.UUID> chatId;
	public static volatile SingularAttribute<DbChatSettings, java.lang.String> profileId;
	/**
	 * Muted is a boxed Boolean, so a row may hold null as well as true or false.
	 */
	public static volatile SingularAttribute<DbChatSettings, java.lang.Boolean> muted;

	public static final java.lang.String CHAT_ID = "chatId";
	public static final java.lang.String PROFILE_ID = "profileId";
	public static final java.lang.String MUTED = "muted";

}
