/*
 * Immutable value holding one notification: ids, app, default and per-locale texts, mail texts,
 * receivers, type, time and an optional payload. Jackson and NotificationBuilder both create it
 * through the one package-private constructor, so that constructor is where all inputs are copied
 * and defaulted. Collections are copied into Guava immutable types, so getters hand them out
 * directly and callers cannot change the object. equals and hashCode both read the array from
 * hashObjects, which keeps them consistent with each other.
 */
package de.braretix.notificationclient.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.io.Serializable;
import java.time.Instant;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class Notification implements Serializable {

    private static final long serialVersionUID = 1L;

    private final UUID _id;
    private final UUID _tenantId;
    private final String _appId;
    private final String _defaultTitle;
    private final ImmutableMap<Locale, String> _localizedTitle;
    private final String _defaultText;
    private final ImmutableMap<Locale, String> _localizedText;
    private final String _defaultSecondaryText;
    private final ImmutableMap<Locale, String> _localizedSecondaryText;
    private final String _mailAuthorName;
    private final String _defaultMailContainerName;
    private final ImmutableMap<Locale, String> _localizedMailContainerName;
    private final String _defaultMailReplacementText;
    private final ImmutableMap<Locale, String> _localizedMailReplacementText;
    private final Instant _timestamp;
    private final String _targetId;
    private final String _payload;
    private final NotificationType _type;
    /**
     * Never null after construction; Guava's copy drops duplicates and keeps the first-seen
     * iteration order.
     */
    private final ImmutableSet<String> _receivers;
    /**
     * Null input becomes an empty set, so the Nonnull getter holds even when JSON leaves this out.
     */
    private final ImmutableSet<String> _excludedReceivers;
    /**
     * A wrapper on purpose: true, false, or null when the flag was never given.
     */
    private final Boolean _withoutPush;

    /**
     * Jackson fails the read when any property marked required is absent, while the others may be
     * missing and arrive as null. Required collections go through ImmutableSet.copyOf or
     * ImmutableMap.copyOf, which throw NullPointerException on a null collection or a null
     * element, key or value.
     */
    @JsonCreator
    Notification(@JsonProperty(value = "id", required = true) UUID id,
                 @JsonProperty(value = "receivers", required = true) Set<String> receivers,
                 @JsonProperty("excludedReceivers") @Nullable Set<String> excludedReceivers,
                 @JsonProperty(value = "tenantId", required = true) UUID tenantId,
                 @JsonProperty(value = "appId", required = true) String appId,
                 @JsonProperty(value = "defaultTitle", required = true) String defaultTitle,
                 @JsonProperty(value = "defaultText", required = true) String defaultText,
                 @JsonProperty(value = "timestamp", required = true) Instant timestamp,
                 @JsonProperty(value = "type", required = true) NotificationType type,
                 @JsonProperty(value = "localizedTitle", required = true) Map<Locale, String> localizedTitle,
                 @JsonProperty(value = "localizedText", required = true) Map<Locale, String> localizedText,
                 @JsonProperty("defaultSecondaryText") @Nullable String defaultSecondaryText,
                 @JsonProperty(value = "localizedSecondaryText", required = true)
                 Map<Locale, String> localizedSecondaryText,
                 @JsonProperty("mailAuthorName") @Nullable String mailAuthorName,
                 @JsonProperty("defaultMailContainerName") @Nullable String defaultMailContainerName,
                 @JsonProperty("localizedMailContainerName")
                 @Nullable Map<Locale, String> localizedMailContainerName,
                 @JsonProperty("defaultMailReplacementText") @Nullable String defaultMailReplacementText,
                 @JsonProperty("localizedMailReplacementText")
                 @Nullable Map<Locale, String> localizedMailReplacementText,
                 @JsonProperty("targetId") @Nullable String targetId,
                 @JsonProperty("payload") @Nullable String payload,
                 @JsonProperty("withoutPush") @Nullable Boolean withoutPush) {
        _id = id;
        _receivers = ImmutableSet.copyOf(receivers);
        // Optional collections are turned into empty ones here, so the getters marked Nonnull stay
        // true whether the input came from JSON or from the builder.
        _excludedReceivers = excludedReceivers == null ? ImmutableSet.of() :  ImmutableSet.copyOf(excludedReceivers);
        _tenantId = tenantId;
        _appId = appId;
        _defaultTitle = defaultTitle;
        _defaultText = defaultText;
        _timestamp = timestamp;
        _type = type;
        // Copying means later changes to the caller's map never reach this object; these required
        // maps get no null check, so null fails here.
        _localizedTitle = ImmutableMap.copyOf(localizedTitle);
        _localizedText = ImmutableMap.copyOf(localizedText);
        _defaultSecondaryText = defaultSecondaryText;
        _localizedSecondaryText = ImmutableMap.copyOf(localizedSecondaryText);
        _mailAuthorName = mailAuthorName;
        _defaultMailContainerName = defaultMailContainerName;
        _localizedMailContainerName = localizedMailContainerName == null
                ? ImmutableMap.of()
                : ImmutableMap.copyOf(localizedMailContainerName);
        _defaultMailReplacementText = defaultMailReplacementText;
        _localizedMailReplacementText = localizedMailReplacementText == null
                ? ImmutableMap.of()
                : ImmutableMap.copyOf(localizedMailReplacementText);
        _targetId = targetId;
        _payload = payload;
        _withoutPush = withoutPush;
    }

    @Nonnull
    public ImmutableSet<String> getReceivers() {
        return _receivers;
    }

    @Nonnull
    public ImmutableSet<String> getExcludedReceivers() {
        return _excludedReceivers;
    }

    @Nonnull
    public UUID getTenantId() {
        return _tenantId;
    }

    @Nonnull
    public String getAppId() {
        return _appId;
    }

    @Nonnull
    public String getDefaultTitle() {
        return _defaultTitle;
    }

    @Nonnull
    public ImmutableMap<Locale, String> getLocalizedTitle() {
        return _localizedTitle;
    }

    @Nonnull
    public String getDefaultText() {
        return _defaultText;
    }

    @Nonnull
    public ImmutableMap<Locale, String> getLocalizedText() {
        return _localizedText;
    }

    /**
     * Null when no secondary text was given; unlike the localized map, there is no empty default.
     */
    @CheckForNull
    public String getDefaultSecondaryText() {
        return _defaultSecondaryText;
    }

    @Nonnull
    public ImmutableMap<Locale, String> getLocalizedSecondaryText() {
        return _localizedSecondaryText;
    }

    @CheckForNull
    public String getMailAuthorName() {
        return _mailAuthorName;
    }

    @CheckForNull
    public String getDefaultMailContainerName() {
        return _defaultMailContainerName;
    }

    /**
     * Empty, never null, even when the constructor received null.
     */
    @Nonnull
    public ImmutableMap<Locale, String> getLocalizedMailContainerName() {
        return _localizedMailContainerName;
    }

    @CheckForNull
    public String getDefaultMailReplacementText() {
        return _defaultMailReplacementText;
    }

    @Nonnull
    public ImmutableMap<Locale, String> getLocalizedMailReplacementText() {
        return _localizedMailReplacementText;
    }

    @Nonnull
    public Instant getTimestamp() {
        return _timestamp;
    }

    @CheckForNull
    public String getTargetId() {
        return _targetId;
    }

    @CheckForNull
    public String getPayload() {
        return _payload;
    }

    @Nonnull
    public NotificationType getType() {
        return _type;
    }

    @Nonnull
    public UUID getId() {
        return _id;
    }

    /**
     * Null means the flag was not set; JsonInclude NON_NULL keeps Jackson from writing this
     * property while it is null.
     */
    @CheckForNull
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Boolean isWithoutPush() {
        return _withoutPush;
    }

    /**
     * Shortcut to NotificationBuilder.builder; these five values are the ones a builder cannot
     * change after creation.
     */
    @Nonnull
    public static NotificationBuilder builder(UUID tenantId, String appId, String defaultTitle, String defaultText,
                                              NotificationType type) {
        return NotificationBuilder.builder(tenantId, appId, defaultTitle, defaultText, type);
    }

    /**
     * Seeds a new builder from this object's values, including id and timestamp, so building it
     * without a new id keeps the same id instead of generating a random one.
     */
    @Nonnull
    public NotificationBuilder toBuilder() {
        return NotificationBuilder.builder(_tenantId, _appId, _defaultTitle, _defaultText, _type)
                .withId(_id)
                .withTimestamp(_timestamp)
                .withReceivers(_receivers)
                .withPayload(_payload)
                .withLocalizedTitle(_localizedTitle)
                .withLocalizedSecondaryText(_localizedSecondaryText)
                .withDefaultSecondaryText(_defaultSecondaryText)
                .withMailAuthorName(_mailAuthorName)
                .withDefaultMailContainerName(_defaultMailContainerName)
                .withLocalizedMailContainerName(_localizedMailContainerName)
                .withDefaultMailReplacementText(_defaultMailReplacementText)
                .withLocalizedMailReplacementText(_localizedMailReplacementText)
                .withTargetId(_targetId)
                .withLocalizedText(_localizedText);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("id", _id)
                .add("tenantId", _tenantId)
                .add("appId", _appId)
                .add("defaultTitle", _defaultTitle)
                .add("localizedTitle", _localizedTitle)
                .add("defaultText", _defaultText)
                .add("localizedText", _localizedText)
                .add("defaultSecondaryText", _defaultSecondaryText)
                .add("localizedSecondaryText", _localizedSecondaryText)
                .add("mailAuthorName", _mailAuthorName)
                .add("defaultMailContainerName", _defaultMailContainerName)
                .add("localizedMailContainerName", _localizedMailContainerName)
                .add("defaultMailReplacementText", _defaultMailReplacementText)
                .add("localizedMailReplacementText", _localizedMailReplacementText)
                .add("timestamp", _timestamp)
                .add("targetId", _targetId)
                .add("payload", _payload)
                .add("type", _type)
                .add("receivers", _receivers)
                .add("withoutPush", _withoutPush)
                .toString();
    }

    /**
     * The order and content of this array decide what equals and hashCode compare; a field added
     * to the class counts for equality only once it is added here.
     */
    @Nonnull
    private Object[] hashObjects() {
        return new Object[] {_id, _tenantId, _appId, _defaultTitle, _localizedTitle, _defaultText, _localizedText,
                _defaultSecondaryText, _localizedSecondaryText, _mailAuthorName, _defaultMailContainerName,
                _localizedMailContainerName, _defaultMailReplacementText, _localizedMailReplacementText,  _timestamp,
                _targetId, _payload, _type, _receivers, _withoutPush};
    }

    @Override
    public boolean equals(Object obj) {
        // Arrays.equals compares element by element with equals and treats two nulls as equal, so
        // Guava maps and sets compare by content. Example: two notifications alike except
        // withoutPush null versus false are not equal.
        return this == obj
                || obj instanceof Notification && Arrays.equals(hashObjects(), ((Notification) obj).hashObjects());
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode combines the same elements equals compares, so equal notifications
        // always get equal hash codes.
        return Arrays.hashCode(hashObjects());
    }

}
