/*
 * Supplies the SearchConfigProvider flag nextSearchEnabled from the property
 * just.common.nextSearchEnabled, which defaults to false when unset.
 */
package de.braretix.chat.business

import de.braretix.search.shared.SearchConfigProvider
import org.springframework.beans.factory.annotation.Value
import org.springframework.cloud.context.config.annotation.RefreshScope
import org.springframework.stereotype.Service

/**
 * With RefreshScope, the bean is rebuilt on a context refresh, so the property is read again
 * without a restart.
 */
@RefreshScope
@Service
class SuperopertyConnector(@Value("\${just.common.nextSearchEnabled:false}") override val nextSearchEnabled: Boolean) :
    SearchConfigProvider
