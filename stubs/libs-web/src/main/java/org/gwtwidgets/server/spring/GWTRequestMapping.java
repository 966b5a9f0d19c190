/*
 * Stand-in for org.gwtwidgets.server.spring.GWTRequestMapping, which the web app's GWT-RPC
 * interfaces carry but no published gwt-sl version (0.1.5, 1.1, 1.3-RC1) contains: written from
 * its callers (001_de AdminController, ChatController, ImportController). The web app's
 * GwtRpcHandlerMapping reads it.
 */
package org.gwtwidgets.server.spring;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The path, such as "/admin", at which the server serves the GWT-RPC service of the annotated
 * RemoteService interface.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface GWTRequestMapping {

  String value();
}
