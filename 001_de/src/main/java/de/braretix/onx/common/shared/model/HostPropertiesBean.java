package de.braretix.onx.common.shared.model;

import com.google.common.collect.ImmutableSet;

import de.braretix.onx.container.shared.model.EntityType;

import de.braretix.onx.searchnew.shared.model.LearnToRankToggleValue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

/**
 * The switches of the host that the client follows.
 */
public class HostPropertiesBean implements Serializable {

  private static final long serialVersionUID = 1L;

  private boolean _chatOpticonEnabled;
  private boolean _passwordResetEnabled;
  private boolean _activationViaOptInEnabled;
  /**
   * Defaults to DISABLED, so beans built with the three-argument constructor hold a value instead
   * of null.
   */
  private LearnToRankToggleValue _learnToRankEnabled = LearnToRankToggleValue.DISABLED;
  private boolean _searchResultVotingEnabled;
  /**
   * Starts empty. Without the long constructor no type has a duration and the calendar icon stays
   * off.
   */
  private ArrayList<String> _durationEntityTypes = new ArrayList<>();

  /** For GWT serialization. */
  protected HostPropertiesBean() {
  }

  public HostPropertiesBean(final boolean chatOpticonEnabled, final boolean passwordResetEnabled,
      final boolean activationViaOptInEnabled) {
    _chatOpticonEnabled = chatOpticonEnabled;
    _passwordResetEnabled = passwordResetEnabled;
    _activationViaOptInEnabled = activationViaOptInEnabled;
  }

  /**
   * @param learnToRankEnabled whether the search takes the users' feedback
   * @param searchResultVotingEnabled whether users may vote on search results
   * @param durationEntityTypes the entity types whose entities have a duration (the calendar's)
   */
  public HostPropertiesBean(final boolean chatOpticonEnabled, final boolean passwordResetEnabled,
      final boolean activationViaOptInEnabled, final LearnToRankToggleValue learnToRankEnabled,
      final boolean searchResultVotingEnabled, final List<String> durationEntityTypes) {
    // The three switches are set first. The rest then replaces the defaults.
    this(chatOpticonEnabled, passwordResetEnabled, activationViaOptInEnabled);
    _learnToRankEnabled = learnToRankEnabled;
    _searchResultVotingEnabled = searchResultVotingEnabled;
    // Names are trimmed and blank ones dropped: [" event ", " "] keeps only "event". Order and
    // duplicates are kept, and a null list throws.
    for (String type : durationEntityTypes) {
      if (!type.trim().isEmpty()) {
        _durationEntityTypes.add(type.trim());
      }
    }
  }

  /** Whether chats open in the Opticon chat instead of the chat app. */
  public boolean isChatOpticonEnabled() {
    return _chatOpticonEnabled;
  }

  /** Whether users may ask for a new password (the page /requestNewPassword). */
  public boolean isPasswordResetEnabled() {
    return _passwordResetEnabled;
  }

  /** Whether accounts are activated by a mail link that users may ask for again (/requestActivation). */
  public boolean isActivationViaOptInEnabled() {
    return _activationViaOptInEnabled;
  }

  /**
   * The person fields (such as "person.email", or "person.*" for all) that the account settings
   * hide; no setting of this web app hides one.
   */
  @Nonnull
  public ImmutableSet<String> getHiddenPersonFields() {
    return ImmutableSet.of();
  }

  /**
   * Whether the host has a chat; this web app always has one (whether a person may use it is
   * their right, USER_MAY_CHAT).
   */
  public boolean isChatEnabled() {
    return true;
  }

  /**
   * Whether the left menu shows the calendar icon of {@link #getHeaderCalendarEntityType()}: when
   * an entity type has a duration (setting calendar.entityTypes).
   */
  public boolean isHeaderCalendarIconEnabled() {
    return getHeaderCalendarEntityType() != null;
  }

  /** The entity type whose calendar the left menu's calendar icon opens: the first with a duration. */
  @CheckForNull
  public EntityType getHeaderCalendarEntityType() {
    // The first listed type wins: for [event, task] the icon opens the calendar of event. Each
    // call builds a new EntityType.
    return _durationEntityTypes.isEmpty() ? null : new EntityType(_durationEntityTypes.get(0));
  }

  /** Whether the search's learn-to-rank takes the users' feedback (setting search.learnToRank). */
  public LearnToRankToggleValue getLearnToRankEnabled() {
    return _learnToRankEnabled;
  }

  /** Whether users may vote on search results (setting search.resultVoting.enabled). */
  public boolean isSearchResultVotingEnabled() {
    return _searchResultVotingEnabled;
  }

  /** Whether an outside search provider answers the search; none in this web app. */
  public boolean isUseExternalSearchProvider() {
    return false;
  }

  /** Whether the entities of the type have a duration (setting calendar.entityTypes). */
  public boolean hasDuration(final EntityType entityType) {
    // Compares the type name exactly, case included, with the trimmed names.
    return _durationEntityTypes.contains(entityType.getName());
  }
}
