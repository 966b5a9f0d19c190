/*
 * Collects notification fields step by step and passes them to Notification's package-private
 * constructor in build(). Tenant, app, default title, default text and type are fixed when the
 * builder is made; every other field has a setter that returns the same builder for chaining.
 * Defaults are set at creation: empty receiver sets and localized maps, a timestamp of that
 * moment, and no id.
 */
package de.braretix.notificationclient.model;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.time.Instant;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public final class NotificationBuilder {

    /**
     * Null until withId or build(); build() fills it with a random UUID.
     */
    private UUID _id;

    private final UUID _tenantId;
    private final String _appId;

    private final String _defaultTitle;
    private Map<Locale, String> _localizedTitle;

    private final String _defaultText;
    private Map<Locale, String> _localizedText;

    private String _defaultSecondaryText;
    private Map<Locale, String> _localizedSecondaryText;

    private String _mailAuthorName;
    private String _defaultMailContainerName;
    private Map<Locale, String> _localizedMailContainerName;
    private String _defaultMailReplacementText;
    private Map<Locale, String> _localizedMailReplacementText;

    private Instant _timestamp;
    private String _targetId;
    private String _payload;
    private final NotificationType _type;
    /**
     * Empty by default, so a builder given no receivers still builds, but
     * NotificationKafkaProducer rejects the result.
     */
    private Set<String> _receivers = ImmutableSet.of();
    private Set<String> _excludedReceivers = ImmutableSet.of();
    private Boolean _withoutPush;

    private NotificationBuilder(UUID tenantId, String appId, String defaultTitle, String defaultText,
            NotificationType type) {
        _tenantId = tenantId;
        _appId = appId;
        _defaultTitle = defaultTitle;
        _defaultText = defaultText;
        // Taken when the builder is created, not at build(), so a builder kept for a while stamps
        // the earlier time unless withTimestamp replaces it.
        _timestamp = Instant.now();
        _type = type;
        _localizedTitle = ImmutableMap.of();
        _localizedText = ImmutableMap.of();
        _localizedSecondaryText = ImmutableMap.of();
        _mailAuthorName = null;
        _defaultMailContainerName = null;
        _localizedMailContainerName = ImmutableMap.of();
        _defaultMailReplacementText = null;
        _localizedMailReplacementText = ImmutableMap.of();
    }

    @Nonnull
    public NotificationBuilder withReceivers(Set<String> receivers) {
        // Keeps the caller's set as it is; copying happens only in build(), so changes made to it
        // before build() are seen and later ones are not. Null here makes build() throw in the
        // constructor's copy.
        this._receivers = receivers;
        return this;
    }

    @Nonnull
    public NotificationBuilder withExcludedReceivers(Set<String> excludedReceivers) {
        // Null is accepted here, since the constructor turns it into an empty set.
        this._excludedReceivers = excludedReceivers;
        return this;
    }

    @Nonnull
    public NotificationBuilder withTimestamp(Instant timestamp) {
        this._timestamp = timestamp;
        return this;
    }

    @Nonnull
    public NotificationBuilder withLocalizedTitle(Map<Locale, String> localizedTitle) {
        // Null makes build() throw, because the constructor copies this map without a null check;
        // the same holds for the text and secondary text maps.
        this._localizedTitle = localizedTitle;
        return this;
    }

    @Nonnull
    public NotificationBuilder withLocalizedText(Map<Locale, String> localizedText) {
        this._localizedText = localizedText;
        return this;
    }

    @Nonnull
    public NotificationBuilder withDefaultSecondaryText(@Nullable String defaultSecondaryText) {
        this._defaultSecondaryText = defaultSecondaryText;
        return this;
    }

    @Nonnull
    public NotificationBuilder withLocalizedSecondaryText(Map<Locale, String> localizedSecondaryText) {
        this._localizedSecondaryText = localizedSecondaryText;
        return this;
    }

    @Nonnull
    public NotificationBuilder withMailAuthorName(@Nullable String mailAuthorName) {
        this._mailAuthorName = mailAuthorName;
        return this;
    }

    @Nonnull
    public NotificationBuilder withDefaultMailContainerName(@Nullable String defaultMailContainerName) {
        this._defaultMailContainerName = defaultMailContainerName;
        return this;
    }

    @Nonnull
    public NotificationBuilder withLocalizedMailContainerName(Map<Locale, String> localizedMailContainerName) {
        // Unlike the title and text maps, null here ends up as an empty map rather than an error.
        this._localizedMailContainerName = localizedMailContainerName;
        return this;
    }

    @Nonnull
    public NotificationBuilder withDefaultMailReplacementText(@Nullable String defaultMailReplacementText) {
        this._defaultMailReplacementText = defaultMailReplacementText;
        return this;
    }

    @Nonnull
    public NotificationBuilder withLocalizedMailReplacementText(Map<Locale, String> localizedMailReplacementText) {
        this._localizedMailReplacementText = localizedMailReplacementText;
        return this;
    }

    @Nonnull
    public NotificationBuilder withTargetId(@Nullable String targetId) {
        this._targetId = targetId;
        return this;
    }

    @Nonnull
    public NotificationBuilder withPayload(@Nullable String payload) {
        this._payload = payload;
        return this;
    }

    @Nonnull
    public NotificationBuilder withId(UUID id) {
        this._id = id;
        return this;
    }

    @Nonnull
    public NotificationBuilder withWithoutPush(@Nullable Boolean withoutPush) {
        // Null leaves the flag unset, and Jackson then leaves the property out when writing.
        this._withoutPush = withoutPush;
        return this;
    }

    @Nonnull
    public Notification build() {
        // The generated id is written back into the builder, so a second build() reuses it: two
        // build() calls without withId give two notifications with the same id.
        if (_id == null) {
            _id = UUID.randomUUID();
        }
        return new Notification(
                _id,
                _receivers, _excludedReceivers, _tenantId,
                _appId,
                _defaultTitle, _defaultText, _timestamp, _type, _localizedTitle, _localizedText,
                _defaultSecondaryText, _localizedSecondaryText, _mailAuthorName, _defaultMailContainerName,
                _localizedMailContainerName, _defaultMailReplacementText, _localizedMailReplacementText,
                _targetId, _payload,
                _withoutPush);
    }

    @Nonnull
    public static NotificationBuilder builder(UUID tenantId, String appId, String defaultTitle, String defaultText,
                                              NotificationType type) {
        // The constructor is private, so this factory, Notification.builder and
        // Notification.toBuilder are the ways to get a builder.
        return new NotificationBuilder(tenantId, appId, defaultTitle, defaultText, type);
    }

}
