/*
 * Value object for one mail to a single receiver, bundling a list of notification items and a
 * count of further notifications that are not listed. Jackson builds it through the annotated
 * constructor; no property is marked required, so missing ones arrive as null, or as 0 for the
 * count. equals and hashCode use the same three values.
 */
package de.braretix.notificationclient.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public final class NotificationMail implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String _receiverId;
    private final List<NotificationMailItem> _notifications;
    private final int _additionalNotificationCount;

    @JsonCreator
    public NotificationMail(@JsonProperty("receiverId") String receiverId,
                            @JsonProperty("notifications") List<NotificationMailItem> notifications,
                            @JsonProperty("additionalNotificationCount") int additionalNotificationCount) {
        _receiverId = receiverId;
        // Keeps the caller's list without copying, so later changes to that list show up in this
        // object and in its hash code.
        _notifications = notifications;
        _additionalNotificationCount = additionalNotificationCount;
    }

    @Nonnull
    public String getReceiverId() {
        return _receiverId;
    }

    @Nonnull
    public List<NotificationMailItem> getNotifications() {
        return _notifications;
    }

    public int getAdditionalNotificationCount() {
        return _additionalNotificationCount;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("receiverId", _receiverId)
                .add("notifications", _notifications)
                .add("additionalNotificationCount", _additionalNotificationCount)
                .toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NotificationMail)) {
            return false;
        }
        final NotificationMail that = (NotificationMail) o;
        // Compares the int count first as the cheapest check; the receiver id and list are
        // dereferenced, so equals expects both to be non-null, as their Nonnull getters state.
        return getAdditionalNotificationCount() == that.getAdditionalNotificationCount()
                && getReceiverId().equals(that.getReceiverId())
                && getNotifications().equals(that.getNotifications());
    }

    @Override
    public int hashCode() {
        // Hashes the same three values equals compares, so equal mails get equal hash codes;
        // Objects.hash also tolerates null values here.
        return Objects.hash(getReceiverId(), getNotifications(), getAdditionalNotificationCount());
    }

}
