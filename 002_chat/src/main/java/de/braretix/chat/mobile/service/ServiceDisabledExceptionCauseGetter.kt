/*
 * Gives ServiceDisabledException a get() extension returning its cause, callable only with this
 * object in scope.
 */
package de.braretix.chat.mobile.service

private object ServiceDisabledExceptionCauseGetter {
    fun JunoRestClientService.ServiceDisabledException.get() = this.cause
}
