/*
 * Stand-in for the outside client library de.braretix.permission.client (not served by any
 * registry): written from its callers (002_chat config/PermissionConfiguration).
 */
package de.braretix.permission.client.rest;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * Adds the beans that talk to the permission service over REST: the
 * {@link de.braretix.permission.client.PermissionOffsetChecker} and the
 * {@link PermissionRequestConnector}, at the base URL of the setting
 * {@value PermissionRequestConnectorConfiguration#BASE_URL_SETTING}.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import(PermissionRequestConnectorConfiguration.class)
public @interface EnablePermissionRequestConnector {
}
