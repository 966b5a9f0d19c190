package de.braretix.chat.hibernate

import java.sql.Types
import org.hibernate.dialect.Oracle12cDialect

/**
 * Maps LONGVARCHAR and LONGNVARCHAR columns to clob on top of the base dialect.
 */
class Oracle12cDialectFix : Oracle12cDialect() {
    init {
        registerColumnType(Types.LONGVARCHAR, "clob")
        registerColumnType(Types.LONGNVARCHAR, "clob")
    }
}
