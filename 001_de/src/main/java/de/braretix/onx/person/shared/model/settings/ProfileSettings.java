package de.braretix.onx.person.shared.model.settings;

import com.google.common.collect.ImmutableSet;

import de.braretix.onx.common.shared.model.action.Action;
import de.braretix.onx.common.shared.model.action.StaticAction;

import java.io.Serializable;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * What the account settings of a person offer to the caller: the actions the caller may take on
 * that person, whether the e-mail notification section shows, and the person's mobile devices.
 */
@ParametersAreNonnullByDefault
public class ProfileSettings implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Kept as StaticAction; getMay hands it out as a set of Action.
   */
  private ImmutableSet<StaticAction> _may;
  private boolean _displayEmailNotificationSection;
  /**
   * A count of the person's push registrations; zero when they have none.
   */
  private long _mobileDevicesCount;

  /** For GWT serialization. */
  protected ProfileSettings() {
  }

  public ProfileSettings(final ImmutableSet<StaticAction> may, final boolean displayEmailNotificationSection,
      final long mobileDevicesCount) {
    _may = may;
    _displayEmailNotificationSection = displayEmailNotificationSection;
    _mobileDevicesCount = mobileDevicesCount;
  }

  /** The actions the caller may take on the person. */
  @Nonnull
  public ImmutableSet<Action> getMay() {
    // Widens the element type from StaticAction to Action.
    return ImmutableSet.<Action>copyOf(_may);
  }

  public boolean displayEmailNotificationSection() {
    return _displayEmailNotificationSection;
  }

  /** The person's mobile devices: their push registrations. */
  public long getMobileDevicesCount() {
    return _mobileDevicesCount;
  }
}
