/*
 * Names the profile that a read check is about. Both factories end in the private constructor, and
 * the person-id factory first converts the id with asProfileId, so the role always holds a
 * ProfileId whichever id it was built from.
 */
package de.braretix.onx.authorization.business;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.common.shared.model.ProfileId;

/**
 * The right to read a profile: its image and whether one may chat with it.
 */
@ParametersAreNonnullByDefault
public final class ProfileReadRole {

  private final ProfileId _profileId;

  private ProfileReadRole(final ProfileId profileId) {
    _profileId = profileId;
  }

  @Nonnull
  public static ProfileReadRole of(final ProfileId profileId) {
    return new ProfileReadRole(profileId);
  }

  @Nonnull
  public static ProfileReadRole of(final PersonId personId) {
    return new ProfileReadRole(personId.asProfileId());
  }

  @Nonnull
  public ProfileId getProfileId() {
    return _profileId;
  }
}
