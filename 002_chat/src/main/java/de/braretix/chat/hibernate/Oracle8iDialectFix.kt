/*
 * Oracle dialect for database version 8 that maps LONGVARCHAR and LONGNVARCHAR columns to clob,
 * deferring every other type upward.
 */
package de.braretix.chat.hibernate

import java.sql.Types
import org.hibernate.dialect.DatabaseVersion
import org.hibernate.dialect.OracleDialect

class Oracle8iDialectFix : OracleDialect(DatabaseVersion.make(8)) {
    override fun columnType(sqlTypeCode: Int): String = when (sqlTypeCode) {
        Types.LONGVARCHAR, Types.LONGNVARCHAR -> "clob"
        else -> super.columnType(sqlTypeCode)
    }
}
