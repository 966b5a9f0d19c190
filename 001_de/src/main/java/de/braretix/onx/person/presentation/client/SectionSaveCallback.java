package de.braretix.onx.person.presentation.client;

import com.ellebex.toro.common.presentation.client.ErrorHandlingAsyncCallback;

import de.braretix.onx.person.presentation.client.ui.AccountSettingsSection;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Ends a section's save: the section stops loading; after a success it holds no unsaved changes,
 * after a failure it shows the failure.
 */
@ParametersAreNonnullByDefault
public class SectionSaveCallback extends ErrorHandlingAsyncCallback<Void> {

  private final AccountSettingsSection _section;

  public SectionSaveCallback(final AccountSettingsSection section) {
    _section = section;
  }

  @Override
  public void handleSuccess(@Nullable final Void result) {
    _section.setDisplayLoading(false);
    _section.hasChanges(false);
    _section.setMessage("", false);
  }

  @Override
  public void onFailure(final Throwable caught) {
    // The base class handles the error first; then the buttons are enabled again so the user can
    // retry.
    super.onFailure(caught);
    _section.setDisplayLoading(false);
    // Some throwables have no message; their string form is shown instead of an empty line.
    _section.setMessage(caught.getMessage() == null ? caught.toString() : caught.getMessage(), true);
  }
}
