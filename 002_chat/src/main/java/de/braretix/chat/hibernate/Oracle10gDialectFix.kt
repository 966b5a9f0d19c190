package de.braretix.chat.hibernate

import java.sql.Types
import org.hibernate.dialect.Oracle10gDialect

/**
 * Maps LONGVARCHAR and LONGNVARCHAR columns to clob on top of the base dialect.
 */
class Oracle10gDialectFix : Oracle10gDialect() {
    init {
        registerColumnType(Types.LONGVARCHAR, "clob")
        registerColumnType(Types.LONGNVARCHAR, "clob")
    }
}
