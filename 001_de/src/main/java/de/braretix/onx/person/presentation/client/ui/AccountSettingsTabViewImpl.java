/*
 * Keeps a list of sections in step with the panel that shows them. Adding a section appends it to
 * both, and removing sections empties both. The two addSection variants differ only in whether a
 * description is passed. Each section gets its fill handler, so its content is not built until it
 * is expanded.
 */
package de.braretix.onx.person.presentation.client.ui;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;

import de.braretix.onx.person.presentation.client.AccountSettingsPresenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The content of an account settings tab: its sections, one under the other.
 */
@ParametersAreNonnullByDefault
public class AccountSettingsTabViewImpl extends Composite implements AccountSettingsPresenter.AccountSettingsTabView {

  private final FlowPanel _panel = new FlowPanel();
  /**
   * The list's order is the display order; presenters and the expand click handler iterate it.
   */
  private final List<AccountSettingsSection> _sections = new ArrayList<>();

  public AccountSettingsTabViewImpl() {
    _panel.setStyleName("account-settings-tab");
    initWidget(_panel);
  }

  @Override
  public AccountSettingsSection addSection(@Nullable final String title,
      final AccountSettingsSection.FillSectionHandler fillHandler) {
    return add(new AccountSettingsSection(title, null, fillHandler));
  }

  @Override
  public AccountSettingsSection addSection(final String title, final String description,
      final AccountSettingsSection.FillSectionHandler fillHandler) {
    return add(new AccountSettingsSection(title, description, fillHandler));
  }

  private AccountSettingsSection add(final AccountSettingsSection section) {
    _sections.add(section);
    _panel.add(section);
    return section;
  }

  @Override
  public void removeAllSections() {
    _sections.clear();
    _panel.clear();
  }

  @Override
  public List<AccountSettingsSection> getSections() {
    // A read-only view of the live list: sections added later also appear in lists handed out
    // earlier, and callers can only add through addSection.
    return Collections.unmodifiableList(_sections);
  }
}
