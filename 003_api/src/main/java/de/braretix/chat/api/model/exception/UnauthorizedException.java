package de.braretix.chat.api.model.exception;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * This exception is returned to the user in case of not authorized access to a resource
 */
@ResponseStatus(value = HttpStatus.UNAUTHORIZED)
@ParametersAreNonnullByDefault
public class UnauthorizedException extends Exception {
    private static final long serialVersionUID = 1L;

    public UnauthorizedException(final String msg) {
        super(msg);
    }
}
