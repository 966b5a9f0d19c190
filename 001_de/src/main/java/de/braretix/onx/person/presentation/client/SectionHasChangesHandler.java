/*
 * Any value change, whatever its type T, sets the given section's unsaved-changes flag; the
 * handler never clears the flag.
 */
package de.braretix.onx.person.presentation.client;

import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;

import de.braretix.onx.person.presentation.client.ui.AccountSettingsSection;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Marks the section as holding unsaved changes when a value of its content changes.
 */
@ParametersAreNonnullByDefault
public class SectionHasChangesHandler<T> implements ValueChangeHandler<T> {

  private final AccountSettingsSection _section;

  public SectionHasChangesHandler(final AccountSettingsSection section) {
    _section = section;
  }

  @Override
  public void onValueChange(final ValueChangeEvent<T> event) {
    // The new value is ignored, so typing a value back to what it was still leaves the section
    // marked as changed.
    _section.hasChanges(true);
  }
}
