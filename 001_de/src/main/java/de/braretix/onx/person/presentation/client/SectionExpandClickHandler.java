package de.braretix.onx.person.presentation.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;

import de.braretix.onx.person.presentation.client.ui.AccountSettingsSection;

import java.util.List;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * A click on a section's title expands it, or collapses it when it is expanded; the other sections
 * of its tab collapse.
 */
@ParametersAreNonnullByDefault
public class SectionExpandClickHandler implements ClickHandler {

  private final AccountSettingsSection _section;
  private final List<AccountSettingsSection> _sections;

  public SectionExpandClickHandler(final AccountSettingsSection section, final List<AccountSettingsSection> sections) {
    _section = section;
    _sections = sections;
  }

  @Override
  public void onClick(final ClickEvent event) {
    // The title is an anchor; this keeps the browser from following its link.
    event.preventDefault();
    // Read before anything changes; a second click on an expanded section collapses it.
    final boolean expand = !_section.isExpanded();
    // The list is the tab's live view, so sections added later are collapsed as well. Identity
    // comparison: only this very section is left out.
    for (AccountSettingsSection section : _sections) {
      if (section != _section) {
        section.expand(false);
      }
    }
    _section.expand(expand);
  }
}
