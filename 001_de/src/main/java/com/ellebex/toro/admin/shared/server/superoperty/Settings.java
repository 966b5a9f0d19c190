/*
 * Keeps the current values of a fixed set of installation settings, read as name/value rows from
 * the settings table. reload runs once after Spring builds the bean and may be called again later.
 * It fills a map from the rows, stores each property's value (its row's value or its default) in a
 * concurrent map, and fires the property's listeners when a stored value changed. The typed
 * getters read that map, fall back to the default before the first load, and parse booleans, ints
 * and the chat user group enum.
 */
package com.ellebex.toro.admin.shared.server.superoperty;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

import com.ellebex.superoperty.Property;

import de.braretix.onx.message.model.ChatUserGroupMode;

/**
 * The installation's switches and texts: the rows of the settings table, read at start and on
 * {@link #reload()}, which tells the listeners of each property whose value changed. A property
 * without a row has its default.
 */
@Component
@ParametersAreNonnullByDefault
public class Settings {

  private final Property _newLoginPageEnabled = new Property("newLoginPage.enabled", "false");
  private final Property _adfsEnabled = new Property("adfs.enabled", "false");
  private final Property _termsAcceptanceRequired = new Property("terms.acceptanceRequired", "false");
  private final Property _activationViaOptInEnabled = new Property("activation.optIn.enabled", "true");
  private final Property _passwordResetEnabled = new Property("passwordReset.enabled", "true");
  private final Property _chatOpticonEnabled = new Property("chat.opticon.enabled", "false");
  private final Property _chatViaWebSocketsEnabled = new Property("chat.webSockets.enabled", "false");
  private final Property _chatUserGroupMode = new Property("chat.userGroupMode",
      ChatUserGroupMode.ALL_USER_GROUPS.name());
  private final Property _maxParticipantsInConversation = new Property("chat.maxParticipants", "250");
  private final Property _conversationChangesTtlSeconds = new Property("chat.changesTtlSeconds", "2592000");
  private final Property _defaultSiteTitle = new Property("site.title", "onx");
  private final Property _favIconUrl = new Property("favIcon.url", "/toro/favicon.ico");
  private final Property _favIconImageType = new Property("favIcon.imageType", "image/x-icon");
  private final Property _defaultLanguage = new Property("language.default", "de");
  private final Property _learnToRank = new Property("search.learnToRank", "ENABLED");
  private final Property _searchResultVotingEnabled = new Property("search.resultVoting.enabled", "true");
  private final Property _durationEntityTypes = new Property("calendar.entityTypes", "EVENT");

  /**
   * reload reads only the properties in this list; a new field left out of it would always answer
   * its default.
   */
  private final List<Property> _properties = List.of(_newLoginPageEnabled, _adfsEnabled, _termsAcceptanceRequired,
      _activationViaOptInEnabled, _passwordResetEnabled, _chatOpticonEnabled, _chatViaWebSocketsEnabled,
      _chatUserGroupMode, _maxParticipantsInConversation, _conversationChangesTtlSeconds, _defaultSiteTitle,
      _favIconUrl, _favIconImageType, _defaultLanguage, _learnToRank, _searchResultVotingEnabled, _durationEntityTypes);

  private final JdbcTemplate _jdbcTemplate;
  /**
   * Keyed by Property identity, since Property does not override equals or hashCode. The map is
   * concurrent so that getters on other threads can read while reload writes.
   */
  private final Map<Property, String> _values = new ConcurrentHashMap<>();

  @Autowired
  public Settings(final JdbcTemplate jdbcTemplate) {
    _jdbcTemplate = jdbcTemplate;
  }

  /**
   * Reads the settings table anew and tells the listeners of each property whose value changed.
   */
  @PostConstruct
  public void reload() {
    final Map<String, String> rows = new HashMap<>();
    // Rows whose name matches no property are read but ignored; when a name occurs twice, the last
    // row returned wins.
    _jdbcTemplate.query("SELECT name, value FROM settings", row -> {
      rows.put(row.getString("name"), row.getString("value"));
    });
    for (Property property : _properties) {
      // With no row named chat.maxParticipants the value is "250". Deleting a row makes the next
      // reload fall back to the default, which counts as a change when the old value differed.
      final String value = rows.getOrDefault(property.getName(), property.getDefaultValue());
      final String old = _values.put(property, value);
      // old is null only on the first load, so no listeners are told at start. Later, only values
      // that differ fire, so reloading an unchanged table tells nobody.
      if (old != null && !old.equals(value)) {
        property.fireSuperopertyChange();
      }
    }
  }

  @Nonnull
  private String get(final Property property) {
    // Before the first reload the map is empty, so each getter answers its default.
    return _values.getOrDefault(property, property.getDefaultValue());
  }

  private boolean isEnabled(final Property property) {
    // parseBoolean gives true only for "true" in any letter case; any other text, such as "yes" or
    // "1", reads as false.
    return Boolean.parseBoolean(get(property));
  }

  public boolean isNewLoginPageEnabled() {
    return isEnabled(_newLoginPageEnabled);
  }

  public boolean isAdfsEnabled() {
    return isEnabled(_adfsEnabled);
  }

  public boolean isTermsAcceptanceRequired() {
    return isEnabled(_termsAcceptanceRequired);
  }

  public boolean isActivationViaOptInEnabled() {
    return isEnabled(_activationViaOptInEnabled);
  }

  public boolean isPasswordResetEnabled() {
    return isEnabled(_passwordResetEnabled);
  }

  public boolean isChatOpticonEnabled() {
    return isEnabled(_chatOpticonEnabled);
  }

  @Nonnull
  public Boolean isChatViaWebSocketsEnabled() {
    return isEnabled(_chatViaWebSocketsEnabled);
  }

  @Nonnull
  public ChatUserGroupMode getChatUserGroupMode() {
    // valueOf needs the exact enum constant name and throws IllegalArgumentException for any other
    // stored text.
    return ChatUserGroupMode.valueOf(get(_chatUserGroupMode));
  }

  @Nonnull
  public Property getChatUserGroupModeProperty() {
    return _chatUserGroupMode;
  }

  public int getMaxParticipantsInConversation() {
    // Stored text that is not a decimal int makes this throw NumberFormatException.
    return Integer.parseInt(get(_maxParticipantsInConversation));
  }

  @Nonnull
  public Property getMaxParticipantsInConversationProperty() {
    return _maxParticipantsInConversation;
  }

  /** How long the changes of chats are kept for the mobile apps' sync. */
  public int getConversationChangesTTLSeconds() {
    // The default of 2592000 seconds is 30 days (2592000 / 86400).
    return Integer.parseInt(get(_conversationChangesTtlSeconds));
  }

  @Nonnull
  public String getDefaultSiteTitle() {
    return get(_defaultSiteTitle);
  }

  @Nonnull
  public String getFavIconUrl() {
    return get(_favIconUrl);
  }

  @Nonnull
  public String getFavIconImageType() {
    return get(_favIconImageType);
  }

  @Nonnull
  public String defaultLanguage() {
    return get(_defaultLanguage);
  }

  /** ENABLED or DISABLED: whether the search's learn-to-rank takes the users' feedback. */
  @Nonnull
  public String getLearnToRank() {
    return get(_learnToRank);
  }

  public boolean isSearchResultVotingEnabled() {
    return isEnabled(_searchResultVotingEnabled);
  }

  /** The entity types whose entities have a duration (the calendar's), comma-separated. */
  @Nonnull
  public String getDurationEntityTypes() {
    return get(_durationEntityTypes);
  }
}
