package de.braretix.chat.api.model;

/**
 * The kinds of changes of the sync, each with the first app versions that know it (Android version
 * code, iOS major*1000000 + minor*1000 + bugfix); a client that updated past one gets that kind in
 * full once.
 */
public enum ChangeType {
	/**
	 * Zero means every app version knows the kind.
	 */
	CHAT(0, 0),
	USER(0, 0),
	MESSAGE(0, 0),
	DELETE_CHAT(0, 0),
	/**
	 * Following the scheme above, 3_000_000 is iOS 3.0.0 and 3_001_000 is iOS 3.1.0.
	 */
	SETTING(30000, 3_000_000),
	CHAT_SETTINGS(30100, 3_001_000),
	USER_GROUP(30200, 3_002_000);

	private final long _sinceAndroidAppVersion;
	private final long _sinceIosAppVersion;

	ChangeType(final long sinceAndroidAppVersion, final long sinceIosAppVersion) {
		_sinceAndroidAppVersion = sinceAndroidAppVersion;
		_sinceIosAppVersion = sinceIosAppVersion;
	}

	public long getSinceAndroidAppVersion() {
		return _sinceAndroidAppVersion;
	}

	public long getSinceIosAppVersion() {
		return _sinceIosAppVersion;
	}
}
