/*
 * Criteria metamodel for the shared audit timestamps. The JPA provider fills the two Instant
 * attributes at startup, and every entity metamodel below extends this class to inherit them.
 */
package de.braretix.chat.persistence.model;

import java.time.Instant;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * Таблица аудита
 */
@StaticMetamodel(DbAuditModel.class)
public abstract class DbAuditModel_ {

	/**
	 * These fields are null until the persistence unit's metamodel is initialized.
	 */
	public static volatile SingularAttribute<DbAuditModel, Instant> createdAt;
	public static volatile SingularAttribute<DbAuditModel, Instant> updatedAt;

	public static final String CREATED_AT = "createdAt";
	public static final String UPDATED_AT = "updatedAt";

}
