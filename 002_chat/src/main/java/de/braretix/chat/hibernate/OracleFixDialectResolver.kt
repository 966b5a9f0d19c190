package de.braretix.chat.hibernate

import org.hibernate.dialect.Dialect
import org.hibernate.engine.jdbc.dialect.internal.StandardDialectResolver
import org.hibernate.engine.jdbc.dialect.spi.DialectResolutionInfo
import org.hibernate.engine.jdbc.dialect.spi.DialectResolver

/**
 * Resolves Oracle databases to dialects that map LONGVARCHAR and LONGNVARCHAR columns to 'clob'.
 * All other databases are resolved by the standard dialect resolver.
 */
class OracleFixDialectResolver : DialectResolver {
    override fun resolveDialect(info: DialectResolutionInfo): Dialect {
        // The product name must match "Oracle" exactly, and a differently cased name falls through
        // to the standard resolver.
        if ("Oracle" == info.databaseName) {
            // Major versions 8, 9 and 11 get their listed dialects. Every other major version,
            // including 10, gets the 12c variant.
            return when (info.databaseMajorVersion) {
                9 -> Oracle9iDialectFix()
                8 -> Oracle8iDialectFix()
                11 -> Oracle10gDialectFix()
                else -> Oracle12cDialectFix()
            }
        }
        // A new standard resolver is built on each call, and its result may be null if it knows no
        // dialect.
        return StandardDialectResolver().resolveDialect(info)
    }
    companion object {
        private const val serialVersionUID = 1L
    }
}
