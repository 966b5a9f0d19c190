/*
 * Singleton icon size that asks for the preview rather than a fixed thumbnail.
 */
package de.braretix.chat.mobile.model

data object MobileIconPreviewSize : MobileIconSize
