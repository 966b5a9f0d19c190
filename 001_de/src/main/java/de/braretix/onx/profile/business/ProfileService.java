/*
 * Stores and removes a person's profile image in the person table's image column, after checking
 * that the caller may modify that profile's account settings. Saving encodes the upload as a data
 * URL. Deleting clears the column and reports a profile that had no image as an error.
 */
package de.braretix.onx.profile.business;

import java.io.IOException;
import java.util.Base64;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

import de.braretix.onx.authorization.business.AuthorizationContext;
import de.braretix.onx.common.shared.model.ProfileId;
import de.braretix.onx.common.shared.model.ValidatableException;
import de.braretix.onx.common.shared.model.action.StaticAction;

/**
 * The profile images of the persons, kept in the person table as data URLs.
 */
@Service
@ParametersAreNonnullByDefault
public class ProfileService {

  private final JdbcTemplate _jdbcTemplate;

  @Autowired
  public ProfileService(final JdbcTemplate jdbcTemplate) {
    _jdbcTemplate = jdbcTemplate;
  }

  public void saveProfileImage(final ProfileId profileId, final MultipartFile image, final AuthorizationContext authCtx)
      throws IOException {
    // Permission is checked before the upload is read or stored.
    authCtx.check(profileId, StaticAction.PROFILE_MODIFY_ACCOUNT_SETTINGS);
    // An upload of type image/png becomes "data:image/png;base64," followed by the Base64 of the
    // whole file, so the stored text is about a third larger than the file.
    final String url = "data:" + image.getContentType() + ";base64,"
        + Base64.getEncoder().encodeToString(image.getBytes());
    // The update count is not checked, so an id without a row changes nothing and raises no error;
    // modify_date is refreshed with the image.
    _jdbcTemplate.update("UPDATE person SET image = ?, modify_date = now() WHERE id = ?", url, profileId.getId());
  }

  /**
   * @throws ValidatableException when the profile has no image
   */
  public void deleteProfileImage(final ProfileId profileId, final AuthorizationContext authCtx)
      throws IOException, ValidatableException {
    authCtx.check(profileId, StaticAction.PROFILE_MODIFY_ACCOUNT_SETTINGS);
    // The IS NOT NULL condition makes the count zero when there is no image, which detects that
    // case without a separate read.
    if (_jdbcTemplate.update("UPDATE person SET image = NULL, modify_date = now() WHERE id = ? AND image IS NOT NULL",
        profileId.getId()) == 0) {
      throw new ValidatableException("The profile has no image");
    }
  }
}
