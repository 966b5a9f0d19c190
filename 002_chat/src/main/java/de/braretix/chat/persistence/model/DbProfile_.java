/*
 * Metamodel for user profiles. It lists name parts, contact and image links, and three status
 * flags under a String id, plus the inherited audit timestamps.
 */
package de.braretix.chat.persistence.model;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * Сущность данных для представления пользователя в постоянном хранилище.
 */
@StaticMetamodel(DbProfile.class)
public abstract class DbProfile_ extends de.braretix.chat.persistence.model.DbAuditModel_ {

	/**
	 * profileUrl and imageUrl are plain String columns with no format enforced at this level.
	 */
	public static volatile SingularAttribute<DbProfile, java.lang.String> profileUrl;
	public static volatile SingularAttribute<DbProfile, java.lang.String> firstName;
	public static volatile SingularAttribute<DbProfile, java.lang.String> lastName;
	/**
	 * deleted, blocked and active are boxed Booleans, so a predicate such as isTrue does not match
	 * rows where the value is null.
	 */
	public static volatile SingularAttribute<DbProfile, java.lang.Boolean> deleted;
	public static volatile SingularAttribute<DbProfile, java.lang.Boolean> blocked;
	public static volatile SingularAttribute<DbProfile, java.lang.String> imageUrl;
	/**
	 * fullName is stored as its own attribute next to firstName and lastName, so a search on the
	 * full name needs this path.
	 */
	public static volatile SingularAttribute<DbProfile, java.lang.String> fullName;
	public static volatile SingularAttribute<DbProfile, java.lang.Boolean> active;
	/**
	 * The id is a String, unlike the UUID ids of chats and messages; other entities refer to it
	 * through String profileId fields.
	 */
	public static volatile SingularAttribute<DbProfile, java.lang.String> id;
	/**
	 * email is a plain String attribute.
	 */
	public static volatile SingularAttribute<DbProfile, java.lang.String> email;

	public static final java.lang.String PROFILE_URL = "profileUrl";
	public static final java.lang.String FIRST_NAME = "firstName";
	public static final java.lang.String LAST_NAME = "lastName";
	public static final java.lang.String DELETED = "deleted";
	public static final java.lang.String BLOCKED = "blocked";
	public static final java.lang.String IMAGE_URL = "imageUrl";
	public static final java.lang.String FULL_NAME = "fullName";
	public static final java.lang.String ACTIVE = "active";
	public static final java.lang.String ID = "id";
	public static final java.lang.String EMAIL = "email";

}
