/*
 * Unchecked exception whose message lists the file ids and the HTTP status it was given, with no
 * cause.
 */
package de.braretix.chat.exception

import java.util.UUID

import org.springframework.http.HttpStatusCode

class PersistFilesException(ids: Set<UUID>, status: HttpStatusCode) :
    RuntimeException("could not persist files on drive with ids: \"$ids\" and http status code: $status")
