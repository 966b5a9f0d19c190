/*
 * shared upper bounds for IN-clause parameter counts and fetch sizes.
 */
package de.braretix.chat.util

const val MAX_IN_CLAUSE_PARAMS = 1_000
const val MAX_FETCH_SIZE = 1_000
