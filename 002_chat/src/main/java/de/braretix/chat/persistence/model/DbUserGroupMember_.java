/*
 * Metamodel for group membership, pairing a profile string with a group string. It also inherits
 * the audit timestamps.
 */
package de.braretix.chat.persistence.model;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * Сущность данных для участника группы пользователей.
 */
@StaticMetamodel(DbUserGroupMember.class)
public abstract class DbUserGroupMember_ extends de.braretix.chat.persistence.model.DbAuditModel_ {

	public static volatile SingularAttribute<DbUserGroupMember, java.lang.String> profileId;
	/**
	 * groupId is a String, matching the String type of DbUserGroup_.id.
	 */
	public static volatile SingularAttribute<DbUserGroupMember, java.lang.String> groupId;

	public static final java.lang.String PROFILE_ID = "profileId";
	public static final java.lang.String GROUP_ID = "groupId";

}
