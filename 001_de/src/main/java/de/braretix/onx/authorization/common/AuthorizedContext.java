package de.braretix.onx.authorization.common;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the handler parameter that gets the caller's AuthorizationContext, read from the user token
 * (see AuthorizedContextArgumentResolver); a call without a valid token is refused with 401.
 */
@Documented
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface AuthorizedContext {
}
