/*
 * Maps a domain Profile to the flat profile view used in chat output.
 */
package de.braretix.chat.application.model

import de.braretix.chat.business.model.Profile
import de.braretix.chat.business.model.Profile.Companion.getStatusDependentImageUrl
import de.braretix.chat.business.model.Profile.Companion.toSmallProfileImageUrl
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.ProfileStatus

data class ProfileDto(
  override val id: ProfileId,
  override val fullName: String,
  override val status: ProfileStatus,
  override val imageUrl: String = Profile.DEFAULT_AVATAR,
) : BaseProfileDto {
  companion object {
    /**
     * The image URL is the status-dependent image converted to its small variant, so the
     * DEFAULT_AVATAR default applies only when the constructor is called directly.
     */
    fun Profile.toProfileDto(): ProfileDto {
      return ProfileDto(
        id = id,
        fullName = fullName,
        status = status,
        imageUrl = getStatusDependentImageUrl().toSmallProfileImageUrl(),
      )
    }
  }
}
