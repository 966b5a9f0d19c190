/*
 * Keeps an in-memory set of client-visible settings, each stored as a string value with the time
 * it was last written, taken from TimeService. The constructor fills the map with a version
 * string, feature flags all written as "true", the maximum participant count and two flags derived
 * from the chat user group mode. It then registers listeners on two Settings properties, and these
 * rewrite the derived entries whenever the properties change, which also renews their modify
 * dates. settings() returns every entry, and settings(since) returns only the entries modified
 * strictly after the given time.
 */
package de.braretix.chat.api.service;

import com.ellebex.superoperty.Property;
import com.ellebex.toro.admin.shared.server.superoperty.Settings;
import com.google.common.collect.ImmutableList;

import de.braretix.chat.api.model.Setting;
import de.braretix.onx.message.model.ChatUserGroupMode;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class SettingServiceImpl implements SettingService {

  /**
   * These ids are the map keys and also the ids of the Setting objects handed out, so renaming one
   * changes what clients receive.
   */
  private static final String ID_JUCO_VERSION = "JUCO_VERSION";
  private static final String ID_EDIT_PARTICIPANTS = "EDIT_PARTICIPANTS";
  private static final String ID_EDIT_TITLE = "EDIT_TITLE";
  private static final String ID_CHAT_SETTINGS = "CHAT_SETTINGS";
  private static final String ID_MUTE_CHAT = "MUTE_CHAT";
  private static final String ID_CHAT_MAX_PARTICIPANTS = "CHAT_MAX_PARTICIPANTS";
  private static final String ID_PREVIEW_VIDEOS = "PREVIEW_VIDEOS";
  private static final String ID_EDIT_PROFILE_IMAGE = "EDIT_PROFILE_IMAGE";
  private static final String ID_LOAD_ATTACHMENT_MESSAGES = "LOAD_ATTACHMENT_MESSAGES";
  private static final String ID_DELETE_MESSAGE = "DELETE_MESSAGE";
  private static final String ID_LOAD_SINGLE_USER = "LOAD_SINGLE_USER";
  private static final String ID_DELETE_CHAT = "DELETE_CHAT";
  private static final String ID_USER_GROUPS = "USER_GROUPS";
  private static final String ID_ALL_USERS_USER_GROUP = "ALL_USERS_USER_GROUP";

  /**
   * Built once in the constructor; afterwards it is written only by the property change listeners
   * registered below.
   */
  private final InMemorySettings _settings;

  @Autowired
  public SettingServiceImpl(
      TimeService timeService,
      @Value("${justconnect.version}") final String jucoVersion,
      Settings justSettings) {
    // Every set call stamps its own now(), so at startup all entries carry about the construction
    // time. The group flags follow the mode: NO_USER_GROUPS gives USER_GROUPS false and
    // ALL_USERS_USER_GROUP false, ALL_USER_GROUPS gives true and true, and any other mode gives
    // true and false.
    _settings =
        new InMemorySettings(timeService)
            // general settings
            .set(ID_JUCO_VERSION, jucoVersion)
            // feature flags
            .setEnabled(ID_EDIT_PARTICIPANTS)
            .setEnabled(ID_EDIT_TITLE)
            .setEnabled(ID_CHAT_SETTINGS)
            .setEnabled(ID_MUTE_CHAT)
            .set(ID_CHAT_MAX_PARTICIPANTS, justSettings.getMaxParticipantsInConversation())
            .setEnabled(ID_PREVIEW_VIDEOS)
            .setEnabled(ID_EDIT_PROFILE_IMAGE)
            .setEnabled(ID_LOAD_ATTACHMENT_MESSAGES)
            .setEnabled(ID_DELETE_MESSAGE)
            .setEnabled(ID_LOAD_SINGLE_USER)
            .setEnabled(ID_DELETE_CHAT)
            // Feature flags for user groups
            .set(ID_USER_GROUPS, justSettings.getChatUserGroupMode() != ChatUserGroupMode.NO_USER_GROUPS)
            .set(ID_ALL_USERS_USER_GROUP, justSettings.getChatUserGroupMode() == ChatUserGroupMode.ALL_USER_GROUPS);


    // The listener ignores the new value carried by the event and reads the current maximum from
    // justSettings again.
    doOnChange(
        justSettings.getMaxParticipantsInConversationProperty(),
        () -> _settings.set(ID_CHAT_MAX_PARTICIPANTS, justSettings.getMaxParticipantsInConversation()));
    // Both flags are rewritten from a single mode read pattern, so they stay consistent with each
    // other and both get a fresh modify date.
    doOnChange(justSettings.getChatUserGroupModeProperty(), () -> {
      _settings.set(ID_USER_GROUPS, justSettings.getChatUserGroupMode() != ChatUserGroupMode.NO_USER_GROUPS);
      _settings.set(ID_ALL_USERS_USER_GROUP, justSettings.getChatUserGroupMode() == ChatUserGroupMode.ALL_USER_GROUPS);
    });


  }

  @Override
  @Nonnull
  public ImmutableList<Setting> settings() {
    return _settings.toList();
  }

  @Override
  @Nonnull
  public ImmutableList<Setting> settings(final DateTime since) {
    // isBefore is strict. With since at 10:00, a setting modified at exactly 10:00 is left out and
    // one modified at 10:01 is included.
    return _settings.toFilteredList(setting -> since.isBefore(setting.getModifyDate()));
  }

  private void doOnChange(final Property settingsProperty, final Runnable action) {
    // The event is discarded; the action re-reads whatever state it needs.
    settingsProperty.addSuperopertyChangeListener(event -> action.run());
  }

  @ParametersAreNonnullByDefault
  private static class InMemorySettings {

    /**
     * The concurrent map lets listener writes and request reads run at the same time without extra
     * locking. The capacity of 20 leaves room for the 14 ids.
     */
    private final Map<String, Setting> _settings = new ConcurrentHashMap<>(20);
    private final TimeService _timeService;

    InMemorySettings(TimeService timeService) {
      _timeService = timeService;
    }

    @Nonnull
    ImmutableList<Setting> toList() {
      // A snapshot copy; its order follows the map's iteration order, not the order of insertion.
      return ImmutableList.copyOf(_settings.values());
    }

    @Nonnull
    ImmutableList<Setting> toFilteredList(Predicate<Setting> filter) {
      return _settings
          .values()
          .stream()
          .filter(filter)
          .collect(ImmutableList.toImmutableList());
    }

    @Nonnull
    InMemorySettings set(final String id, final String value) {
      // put replaces any earlier Setting with the same id, so rewriting an unchanged value still
      // moves its modify date forward.
      _settings.put(id, new Setting(id, value, modifyDate()));
      return this;
    }

    @Nonnull
    InMemorySettings set(final String id, final int value) {
      // For example, 50 is stored as "50".
      return set(id, String.valueOf(value));
    }

    @Nonnull
    InMemorySettings set(final String id, final boolean value) {
      // Booleans are stored as the literal strings "true" and "false".
      return set(id, value ? "true" : "false");
    }

    @Nonnull
    InMemorySettings setEnabled(final String id) {
      return set(id, true);
    }

    @Nonnull
    private DateTime modifyDate() {
      // The modify date comes from the injected TimeService rather than from the system clock
      // directly.
      return _timeService.now();
    }
  }
}
