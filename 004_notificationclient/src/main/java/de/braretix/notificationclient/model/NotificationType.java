/*
 * Catalogue of notification kinds, each tagged with a NotificationConcern when its constant is
 * created. After all constants exist, the static initializers split values() into a set for DIRECT
 * (17 types) and one for INFORMATIVE (8 types), plus a set of all 25. forConcern returns one of
 * these precomputed sets without rebuilding it.
 */
package de.braretix.notificationclient.model;

import com.google.common.collect.ImmutableSet;

import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public enum NotificationType {
  INVITED_USER_REGISTERED(NotificationConcern.DIRECT),
  INVITATION(NotificationConcern.DIRECT),
  CONTACT_REQUEST(NotificationConcern.DIRECT),
  CONTACT_REQUEST_ACCEPTED(NotificationConcern.DIRECT),
  ENTITY_WILL_GET_ARCHIVED(NotificationConcern.DIRECT),
  VERSION_RELEASE_REQUEST(NotificationConcern.DIRECT),
  VERSION_RELEASE_REQUEST_DECLINED(NotificationConcern.DIRECT),
  VERSION_RELEASE_REQUEST_ACCEPTED(NotificationConcern.DIRECT),
  ENTITY_JOIN_REQUEST(NotificationConcern.DIRECT),
  RECOMMENDATION_NOTIFICATION(NotificationConcern.DIRECT),
  RECOMMENDATION_TASK_ASSIGNED(NotificationConcern.DIRECT),
  ADDED_TO_TASK_LIST(NotificationConcern.DIRECT),
  DRIVE_SHARE_ACCESS_REQUEST(NotificationConcern.DIRECT),
  DRIVE_SHARE_ACCESS_GRANT(NotificationConcern.DIRECT),
  REMOVED_FROM_CONVERSATION(NotificationConcern.DIRECT),
  CONVERSATION_DELETED(NotificationConcern.DIRECT),
  TASK_ASSIGNED(NotificationConcern.DIRECT),

  COMMENT_ON_DRIVE_SUBSCRIPTION(NotificationConcern.INFORMATIVE),
  COMMENT_ON_ENTITY_SUBSCRIPTION(NotificationConcern.INFORMATIVE),
  COMMENT_ON_WORKSTREAM_WITH_MENTION(NotificationConcern.INFORMATIVE),
  POSTING_ON_SUBSCRIPTION(NotificationConcern.INFORMATIVE),
  POSTING_WITH_MENTION(NotificationConcern.INFORMATIVE),
  NEW_VERSION_PUBLISHED_ON_SUBSCRIPTION(NotificationConcern.INFORMATIVE),
  NEW_ENTITY_PUBLISHED_ON_PARENT_SUBSCRIPTION(NotificationConcern.INFORMATIVE),

  PERSON_REGISTERED(NotificationConcern.INFORMATIVE);

  /**
   * Java requires these fields to follow the constants. By the time they run, every constant and
   * its _concern are set, so the filters see the full list. A new constant tagged DIRECT or
   * INFORMATIVE joins its set automatically.
   */
  private static final ImmutableSet<NotificationType> DIRECT_CONCERN =
      Arrays.stream(NotificationType.values())
          .filter(notificationType -> notificationType._concern == NotificationConcern.DIRECT)
          .collect(ImmutableSet.toImmutableSet());

  private static final ImmutableSet<NotificationType> INFORMATIVE_CONCERN =
      Arrays.stream(NotificationType.values())
          .filter(notificationType -> notificationType._concern == NotificationConcern.INFORMATIVE)
          .collect(ImmutableSet.toImmutableSet());

  private static final ImmutableSet<NotificationType> ALL_CONCERN =
      ImmutableSet.copyOf(NotificationType.values());

  private final NotificationConcern _concern;

  NotificationType(NotificationConcern concern) {
    this._concern = concern;
  }

  @Nonnull
  public static ImmutableSet<NotificationType> forConcern(NotificationConcern concern) {
    // Any concern other than DIRECT or INFORMATIVE yields the set of all types, and a null concern
    // makes the switch throw NullPointerException.
    switch (concern) {
      case DIRECT:
        return DIRECT_CONCERN;
      case INFORMATIVE:
        return INFORMATIVE_CONCERN;
      default:
        return ALL_CONCERN;
    }
  }
}
