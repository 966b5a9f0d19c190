/*
 * Metamodel for per-profile mail delivery settings: a delivery switch and the time of the last
 * delivery, plus the inherited audit timestamps.
 */
package de.braretix.chat.persistence.model;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * Настройки рассылок.
 */
@StaticMetamodel(DbMailSettings.class)
public abstract class DbMailSettings_ extends de.braretix.chat.persistence.model.DbAuditModel_ {

	public static volatile SingularAttribute<DbMailSettings, java.lang.String> profileId;
	public static volatile SingularAttribute<DbMailSettings, java.lang.Boolean> mailDeliveryEnabled;
	/**
	 * The last delivery time is kept apart from updatedAt, so changing the switch does not alter
	 * it.
	 */
	public static volatile SingularAttribute<DbMailSettings, java.time.Instant> lastMailDeliveryDate;

	public static final java.lang.String PROFILE_ID = "profileId";
	public static final java.lang.String MAIL_DELIVERY_ENABLED = "mailDeliveryEnabled";
	public static final java.lang.String LAST_MAIL_DELIVERY_DATE = "lastMailDeliveryDate";

}
