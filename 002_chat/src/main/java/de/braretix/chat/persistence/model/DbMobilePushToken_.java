/*
 * Metamodel for mobile push tokens, linking a profile string to a platform and a token string. It
 * also inherits createdAt and updatedAt from DbAuditModel_.
 */
package de.braretix.chat.persistence.model;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(DbMobilePushToken.class)
public abstract class DbMobilePushToken_ extends de.braretix.chat.persistence.model.DbAuditModel_ {

	public static volatile SingularAttribute<DbMobilePushToken, java.lang.String> profileId;
	/**
	 * mobilePlatform is typed as de.braretix.chat.mobile.model.MobilePlatform, so filters must use
	 * that enum.
	 */
	public static volatile SingularAttribute<DbMobilePushToken, de.braretix.chat.mobile.model.MobilePlatform> mobilePlatform;
	/**
	 * The token is a String attribute that can be used to match or delete a device entry.
	 */
	public static volatile SingularAttribute<DbMobilePushToken, java.lang.String> token;

	public static final java.lang.String PROFILE_ID = "profileId";
	/**
	 * The constant is named PLATFORM, but its value is the attribute name "mobilePlatform", which
	 * is what string-based paths need.
	 */
	public static final java.lang.String PLATFORM = "mobilePlatform";
	public static final java.lang.String TOKEN = "token";

}
