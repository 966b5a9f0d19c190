/*
 * Holds an immutable pair of client platform and numeric version code. The changes method passes
 * it to decide whether a full sync is needed. Equality and hashing cover both fields.
 */
package de.braretix.chat.api.service;

import com.google.common.base.MoreObjects;

import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class ClientVersion {
	@ParametersAreNonnullByDefault
	public enum Platform {
		ANDROID("Android"),
		IOS("iOS"),
		UNKNOWN("Unknown");

		private final String _displayName;

		Platform(String displayName) {
			_displayName = displayName;
		}

		@Nonnull
		public String displayName() {
			return _displayName;
		}
	}

	/**
	 * Fallback value with the UNKNOWN platform and version code 0.
	 */
	public static final ClientVersion UNKNOWN_PLATFORM_VERSION = new ClientVersion(Platform.UNKNOWN, 0);

	private final Platform _platform;
	private final long _versionCode;

	public ClientVersion(Platform platform, long versionCode) {
		_platform = platform;
		_versionCode = versionCode;
	}

	@Nonnull
	public Platform getPlatform() {
		return _platform;
	}

	public long getVersionCode() {
		return _versionCode;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("platform", _platform)
				.add("versionCode", _versionCode)
				.toString();
	}

	@Override
	public boolean equals(Object obj) {
		return (this == obj) || ((obj instanceof ClientVersion) && Arrays.equals(getHashObjects(), ((ClientVersion) obj).getHashObjects()));
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(getHashObjects());
	}

	@Nonnull
	private Object[] getHashObjects() {
		return new Object[]{_platform, _versionCode};
	}
}
