/*
 * An offset given as a page number, which defaults to 0, together with a required page size.
 */
package de.braretix.chat.model

data class PageOffset(val page: Int = 0, val size: Int) : Offset
