/*
 * Maps three user flags to one state, checked in priority order: deletion overrides everything,
 * then blocking, then activity.
 */
package de.braretix.chat.api.util;

import de.braretix.chat.api.model.UserState;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public final class Users {
    private Users() {
    }

    @Nonnull
    public static UserState userState(final boolean active, final boolean blocked, final boolean deleted) {
        if (deleted) {
            return UserState.DELETED;
        }
        if (blocked) {
            // A blocked and inactive user yields DEACTIVATED_BLOCKED, while a deleted user ignores
            // both other flags.
            return active ? UserState.BLOCKED : UserState.DEACTIVATED_BLOCKED;
        }
        return active ? UserState.ACTIVE : UserState.DEACTIVATED;
    }
}
