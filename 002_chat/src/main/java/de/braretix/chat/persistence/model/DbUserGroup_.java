/*
 * Metamodel for user groups scoped to a tenant UUID. It exposes name, id and the flag marking the
 * group that covers all of a tenant's users, plus inherited timestamps.
 */
package de.braretix.chat.persistence.model;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * Сущность данных для группы пользователей.
 */
@StaticMetamodel(DbUserGroup.class)
public abstract class DbUserGroup_ extends de.braretix.chat.persistence.model.DbAuditModel_ {

	public static volatile SingularAttribute<DbUserGroup, java.lang.String> name;
	public static volatile SingularAttribute<DbUserGroup, java.util.UUID> tenantId;
	/**
	 * The group id is a String while tenantId is a UUID; members refer to it through
	 * DbUserGroupMember_.groupId.
	 */
	public static volatile SingularAttribute<DbUserGroup, java.lang.String> id;
	/**
	 * The flag is a boxed Boolean, so a null value is possible alongside true and false.
	 */
	public static volatile SingularAttribute<DbUserGroup, java.lang.Boolean> isAllTenantUsersGroup;

	public static final java.lang.String NAME = "name";
	public static final java.lang.String TENANT_ID = "tenantId";
	public static final java.lang.String ID = "id";
	public static final java.lang.String IS_ALL_TENANT_USERS_GROUP = "isAllTenantUsersGroup";

}
