package de.braretix.chat.config

import org.springframework.web.servlet.i18n.AcceptHeaderLocaleResolver

/**
 * Takes the locale from the Accept-Language header, limited to the supported locales; a missing
 * header or an unsupported language gives the default locale (English).
 */
class ChatLocaleResolver : AcceptHeaderLocaleResolver() {
    /**
     * Set through the setters that AcceptHeaderLocaleResolver inherits, because its constructor
     * takes no arguments.
     */
    init {
        supportedLocales = ApplicationConfiguration.SUPPORTED_LOCALES
        defaultLocale = ApplicationConfiguration.DEFAULT_LOCALE
    }
}
