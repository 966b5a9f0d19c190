/*
 * Converts a sync position to text and back. encode joins a version mark and the three fields with
 * colons and Base64-encodes the result, and decode reverses those steps. decode accepts only four
 * parts whose first is the current version, and reports every other input as
 * InvalidChangeTokenException.
 */
package de.braretix.chat.api.model;

import java.util.UUID;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.joda.time.DateTime;

import com.fasterxml.jackson.annotation.JsonValue;

import de.braretix.chat.api.model.exception.InvalidChangeTokenException;
import de.braretix.chat.api.util.Strings;
import de.braretix.onx.container.shared.model.TenantId;

/**
 * Where a sync ended: the time it was made, the app version that made it and the tenant. It goes
 * to the client as "version:epochMillis:clientVersion:tenantId" in URL-safe Base64.
 */
@ParametersAreNonnullByDefault
public class ChangeToken {
	/**
	 * Written first into every token; decode rejects any token whose first part differs from this
	 * value.
	 */
	private static final String VERSION = "1";

	private final DateTime _timestamp;
	private final long _clientVersion;
	private final TenantId _tenantId;

	public ChangeToken(final DateTime timestamp, final long clientVersion, final TenantId tenantId) {
		_timestamp = timestamp;
		_clientVersion = clientVersion;
		_tenantId = tenantId;
	}

	/**
	 * @throws InvalidChangeTokenException when the text is no token of this version
	 */
	@Nonnull
	public static ChangeToken decode(final String encoded) {
		final String[] parts;
		try {
			// An IllegalArgumentException from the decoding step becomes
			// InvalidChangeTokenException, the same exception every other bad token gets.
			parts = Strings.decodeBase64(encoded).split(":");
		} catch (IllegalArgumentException e) {
			throw new InvalidChangeTokenException(encoded);
		}
		if (parts.length != 4 || !VERSION.equals(parts[0])) {
			throw new InvalidChangeTokenException(encoded);
		}
		try {
			// NumberFormatException from parseLong is an IllegalArgumentException, as is a bad
			// UUID text, so one catch covers a bad time, version or tenant; "1:abc:5:x" fails
			// here.
			return new ChangeToken(new DateTime(Long.parseLong(parts[1])), Long.parseLong(parts[2]),
			                       new TenantId(UUID.fromString(parts[3])));
		} catch (IllegalArgumentException e) {
			throw new InvalidChangeTokenException(encoded);
		}
	}

	@CheckForNull
	public static DateTime timestamp(@Nullable final ChangeToken token) {
		// Gives null for a missing token instead of throwing.
		return token == null ? null : token.getTimestamp();
	}

	@JsonValue
	@Nonnull
	public String encode() {
		return Strings.encodeBase64(String.join(":", VERSION, String.valueOf(_timestamp.getMillis()),
		                                        String.valueOf(_clientVersion), _tenantId.asString()));
	}

	@Nonnull
	public DateTime getTimestamp() {
		return _timestamp;
	}

	public long getClientVersion() {
		return _clientVersion;
	}

	@Nonnull
	public TenantId getTenantId() {
		return _tenantId;
	}
}
