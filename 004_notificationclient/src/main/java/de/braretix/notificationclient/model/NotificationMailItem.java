/*
 * Immutable, serializable value that carries the texts for one notification mail. It holds an app
 * id and a timestamp. The title and main text each have a default plus per-Locale variants.
 * Optional parts are a secondary text, an author name, a container name and a replacement text.
 * Instances come from the short constructor, which leaves every optional part empty or null, or
 * from Jackson through the annotated constructor, whose JSON property names match the getter
 * names. Equality, hashing and toString all cover the same thirteen fields, so two items built
 * from the same JSON compare equal.
 */
package de.braretix.notificationclient.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.time.Instant;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class NotificationMailItem implements Serializable {

  /**
   * Changing this value makes previously serialized instances fail to deserialize with an
   * InvalidClassException.
   */
  private static final long serialVersionUID = 1L;

  private final String _appId;

  /**
   * Each text below comes as a default string plus a Locale-keyed map; the class only exposes
   * both, and choosing between them is left to the caller.
   */
  private final String _defaultTitle;
  private final ImmutableMap<Locale, String> _localizedTitle;
  private final String _defaultText;
  private final ImmutableMap<Locale, String> _localizedText;
  private final String _defaultSecondaryText;
  private final ImmutableMap<Locale, String> _localizedSecondaryText;
  /**
   * The default name of the user who created the corresponding notification
   */
  private final String _mailAuthorName;
  private final String _defaultMailContainerName;
  private final ImmutableMap<Locale, String> _localizedMailContainerName;
  private final String _defaultMailReplacementText;
  private final ImmutableMap<Locale, String> _localizedMailReplacementText;

  private final Instant _timestamp;

  /**
   * Convenience form for items with only the required parts: all five localized maps are empty and
   * all four optional strings (secondary text, author name, container name, replacement text) are
   * null.
   */
  public NotificationMailItem(
      String app, String defaultTitle, String defaultText, Instant timestamp) {
    this(
        app,
        defaultTitle,
        defaultText,
        timestamp,
        ImmutableMap.of(),
        ImmutableMap.of(),
        null,
        ImmutableMap.of(),
        null,
        null,
        ImmutableMap.of(),
        null,
        ImmutableMap.of());
  }

  /**
   * Used by Jackson, which binds each parameter to the JSON property of the same name. The
   * parameter order differs from the field order, so positional calls must follow this list, not
   * the field declarations.
   */
  @JsonCreator
  public NotificationMailItem(
      @JsonProperty("appId") String appId,
      @JsonProperty("defaultTitle") String defaultTitle,
      @JsonProperty("defaultText") String defaultText,
      @JsonProperty("timestamp") Instant timestamp,
      @JsonProperty("localizedTitle") Map<Locale, String> localizedTitle,
      @JsonProperty("localizedText") Map<Locale, String> localizedText,
      @JsonProperty("defaultSecondaryText") @Nullable String defaultSecondaryText,
      @JsonProperty("localizedSecondaryText") Map<Locale, String> localizedSecondaryText,
      @JsonProperty("mailAuthorName") @Nullable String mailAuthorName,
      @JsonProperty("defaultMailContainerName") @Nullable String defaultMailContainerName,
      @JsonProperty("localizedMailContainerName") @Nullable
          Map<Locale, String> localizedMailContainerName,
      @JsonProperty("defaultMailReplacementText") @Nullable String defaultMailReplacementText,
      @JsonProperty("localizedMailReplacementText") @Nullable
          Map<Locale, String> localizedMailReplacementText) {
    this._appId = appId;
    this._defaultTitle = defaultTitle;
    this._defaultText = defaultText;
    this._timestamp = timestamp;

    // ImmutableMap.copyOf throws NullPointerException on a null map or on a null key or value, so
    // localizedTitle, localizedText and localizedSecondaryText must be supplied, even if empty.
    this._localizedTitle = ImmutableMap.copyOf(localizedTitle);
    this._localizedText = ImmutableMap.copyOf(localizedText);
    this._defaultSecondaryText = defaultSecondaryText;
    this._localizedSecondaryText = ImmutableMap.copyOf(localizedSecondaryText);
    this._mailAuthorName = mailAuthorName;
    this._defaultMailContainerName = defaultMailContainerName;
    // The two mail maps are optional and a null becomes an empty map. An item built with null
    // therefore equals one built with ImmutableMap.of(), and the getter returns an empty map.
    this._localizedMailContainerName =
        localizedMailContainerName == null
            ? ImmutableMap.of()
            : ImmutableMap.copyOf(localizedMailContainerName);
    this._defaultMailReplacementText = defaultMailReplacementText;
    this._localizedMailReplacementText =
        localizedMailReplacementText == null
            ? ImmutableMap.of()
            : ImmutableMap.copyOf(localizedMailReplacementText);
  }

  @Nonnull
  public String getAppId() {
    return _appId;
  }

  @Nonnull
  public String getDefaultTitle() {
    return _defaultTitle;
  }

  /**
   * The getters hand out the stored ImmutableMap instances, which callers cannot modify.
   */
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

  @CheckForNull
  public String getDefaultSecondaryText() {
    return _defaultSecondaryText;
  }

  @CheckForNull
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

  @CheckForNull
  public ImmutableMap<Locale, String> getLocalizedMailContainerName() {
    return _localizedMailContainerName;
  }

  @CheckForNull
  public String getDefaultMailReplacementText() {
    return _defaultMailReplacementText;
  }

  @CheckForNull
  public ImmutableMap<Locale, String> getLocalizedMailReplacementText() {
    return _localizedMailReplacementText;
  }

  @Nonnull
  public Instant getTimestamp() {
    return _timestamp;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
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
        .toString();
  }

  /**
   * Compares all thirteen fields. Objects.equals handles the nullable strings, and ImmutableMap
   * compares by entries, so two maps with the same entries in a different insertion order are
   * equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof NotificationMailItem)) {
      return false;
    }
    NotificationMailItem that = (NotificationMailItem) o;
    return Objects.equals(_appId, that._appId)
        && Objects.equals(_defaultTitle, that._defaultTitle)
        && Objects.equals(_localizedTitle, that._localizedTitle)
        && Objects.equals(_defaultText, that._defaultText)
        && Objects.equals(_localizedText, that._localizedText)
        && Objects.equals(_defaultSecondaryText, that._defaultSecondaryText)
        && Objects.equals(_localizedSecondaryText, that._localizedSecondaryText)
        && Objects.equals(_mailAuthorName, that._mailAuthorName)
        && Objects.equals(_defaultMailContainerName, that._defaultMailContainerName)
        && Objects.equals(_localizedMailContainerName, that._localizedMailContainerName)
        && Objects.equals(_defaultMailReplacementText, that._defaultMailReplacementText)
        && Objects.equals(_localizedMailReplacementText, that._localizedMailReplacementText)
        && Objects.equals(_timestamp, that._timestamp);
  }

  /**
   * Hashes the same thirteen values that equals compares, so equal items get equal hash codes. The
   * argument order differs from equals, which changes the hash value but not that consistency.
   */
  @Override
  public int hashCode() {
    return Objects.hash(
        getAppId(),
        getDefaultTitle(),
        getLocalizedTitle(),
        getDefaultText(),
        getLocalizedText(),
        getDefaultSecondaryText(),
        getMailAuthorName(),
        getLocalizedSecondaryText(),
        getDefaultMailContainerName(),
        getLocalizedMailContainerName(),
        getDefaultMailReplacementText(),
        getLocalizedMailReplacementText(),
        getTimestamp());
  }
}
