/*
 * Single entry point for handing one notification off for delivery.
 */
package de.braretix.notificationclient;

import de.braretix.notificationclient.model.Notification;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface NotificationProducer {

    void dispatchNotification(Notification notification);

}
