/*
 * Decides whether a client must run a full sync for a change type. The answer is true only when
 * the requesting client's version already supports the type, while the client version recorded in
 * the change token from the last sync did not. Each platform has its own first supporting version,
 * which is read from the change type.
 */
package de.braretix.chat.api.util;

import de.braretix.chat.api.model.ChangeToken;
import de.braretix.chat.api.model.ChangeType;
import de.braretix.chat.api.service.ClientVersion;
import de.braretix.chat.api.service.ClientVersion.Platform;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class Changes {

    public static boolean needsFullSync(
        final ChangeType changeType,
        final ChangeToken token,
        final ClientVersion clientVersion) {
        return needsFullSyncAfterClientUpdate(changeType, token, clientVersion);
    }

    private static boolean needsFullSyncAfterClientUpdate(
        final ChangeType changeType,
        final ChangeToken token,
        final ClientVersion clientVersion) {
        // Example: the change type is supported since Android 120, the current client is 130 and
        // the token recorded 110. Since 130 >= 120 and 110 < 120, a full sync is needed; with a
        // recorded 125 it is not.
        return clientSupportsChangeType(changeType, clientVersion)
            && clientOfLastSyncDidNotSupportChangeType(changeType, token, clientVersion.getPlatform());
    }

    private static boolean clientSupportsChangeType(final ChangeType changeType, final ClientVersion clientVersion) {
        final long currentClientVersion = clientVersion.getVersionCode();
        final long firstClientVersionSupportingChangeType = firstClientVersionSupportingChangeType(
            changeType,
            clientVersion.getPlatform());
        return currentClientVersion >= firstClientVersionSupportingChangeType;
    }

    private static boolean clientOfLastSyncDidNotSupportChangeType(
        final ChangeType changeType,
        final ChangeToken token,
        final Platform platform) {
        final long clientVersionOfLastSync = token.getClientVersion();
        // The threshold is looked up for the current client's platform, not for a platform stored
        // in the token.
        return clientVersionOfLastSync < firstClientVersionSupportingChangeType(changeType, platform);
    }

    private static long firstClientVersionSupportingChangeType(
        final ChangeType changeType,
        final Platform platform) {
        switch (platform) {
            case ANDROID:
                return changeType.getSinceAndroidAppVersion();
            case IOS:
                return changeType.getSinceIosAppVersion();
            // Any other platform gets 0, so every version counts as supporting the type. The token
            // check then holds only for a negative recorded version.
            default:
                return 0;
        }
    }
}
