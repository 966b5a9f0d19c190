package de.braretix.chat.hibernate

import java.sql.Types
import org.hibernate.dialect.Oracle9iDialect

/**
 * Maps LONGVARCHAR and LONGNVARCHAR columns to clob on top of the base dialect.
 */
class Oracle9iDialectFix : Oracle9iDialect() {
    init {
        registerColumnType(Types.LONGVARCHAR, "clob")
        registerColumnType(Types.LONGNVARCHAR, "clob")
    }
}
