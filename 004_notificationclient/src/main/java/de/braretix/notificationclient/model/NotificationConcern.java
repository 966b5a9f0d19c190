package de.braretix.notificationclient.model;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Which notifications a receiver wants, compared by NotificationType.
 */
@ParametersAreNonnullByDefault
public enum NotificationConcern {

    /**
     * Should receive still all of his notifications, regardless of their {@link NotificationType}.
     */
    ALL,

    /**
     * Should only receive notifications which are directly addressed to him.
     */
    DIRECT,

    /**
     * Should only receive notifications which are only informative.
     */
    INFORMATIVE

}
