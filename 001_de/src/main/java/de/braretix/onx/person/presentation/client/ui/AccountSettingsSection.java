package de.braretix.onx.person.presentation.client.ui;

import com.ellebex.toro.client.mediator.I18nMediator;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * A section of an account settings tab: a title that expands and collapses it, its content, which
 * its fill handler builds when it is first expanded (and again on a reset), a message line, and
 * the save and cancel buttons of the handlers set. It remembers whether it holds unsaved changes.
 */
@ParametersAreNonnullByDefault
public class AccountSettingsSection extends Composite {

  /** Builds the content of a section. */
  public interface FillSectionHandler {
    void fillSection(AccountSettingsSection section);
  }

  private final FillSectionHandler _fillHandler;
  private final FlowPanel _panel = new FlowPanel();
  private final Anchor _title;
  private final FlowPanel _body = new FlowPanel();
  private final SimplePanel _content = new SimplePanel();
  private final Label _message = new Label();
  private final Label _loading = new Label("…");
  private final Button _save = new Button(I18nMediator.BASIC_CONSTANTS.save());
  private final Button _cancel = new Button(I18nMediator.BASIC_CONSTANTS.cancel());
  @CheckForNull
  private HandlerRegistration _saveRegistration;
  @CheckForNull
  private HandlerRegistration _cancelRegistration;
  /**
   * Set before the fill handler runs, so a fill that expands the section does not fill it again.
   */
  private boolean _filled;
  private boolean _expanded;
  private boolean _hasChanges;

  public AccountSettingsSection(@Nullable final String title, @Nullable final String description,
      final FillSectionHandler fillHandler) {
    _fillHandler = fillHandler;
    // A null title shows as an empty anchor.
    _title = new Anchor(title == null ? "" : title);
    _title.setStyleName("account-settings-section-title");
    _panel.add(_title);
    if (description != null) {
      final Label descriptionLabel = new Label(description);
      descriptionLabel.setStyleName("account-settings-section-description");
      _panel.add(descriptionLabel);
    }
    _message.setStyleName("account-settings-section-message");
    _loading.setStyleName("account-settings-section-loading");
    // Loading, save and cancel stay hidden until a request runs or a handler is set.
    _loading.setVisible(false);
    _save.setStyleName("account-settings-section-save");
    _save.setVisible(false);
    _cancel.setStyleName("account-settings-section-cancel");
    _cancel.setVisible(false);
    final FlowPanel buttons = new FlowPanel();
    buttons.setStyleName("account-settings-section-buttons");
    buttons.add(_save);
    buttons.add(_cancel);
    buttons.add(_loading);
    _body.add(_content);
    _body.add(_message);
    _body.add(buttons);
    // Collapsed at first; the content is built only when the section is first expanded.
    _body.setVisible(false);
    _panel.add(_body);
    _panel.setStyleName("account-settings-section");
    initWidget(_panel);
  }

  /** Expands or collapses the section; its content is built when it is first expanded. */
  public void expand(final boolean expand) {
    _expanded = expand;
    if (expand && !_filled) {
      _filled = true;
      // The fill handler may call setContent, setSaveClickHandler and setCancelClickHandler on
      // this section.
      _fillHandler.fillSection(this);
    }
    _body.setVisible(expand);
    // Adds or removes the secondary style; the base style stays.
    _panel.setStyleName("expanded", expand);
  }

  public boolean isExpanded() {
    return _expanded;
  }

  /** Drops the content and its changes; it is built anew when the section is expanded. */
  public void expandAndReset(final boolean expand) {
    // With expand false, the content stays empty until the next expand builds it. Button handlers
    // stay registered until the next fill replaces them.
    _filled = false;
    _hasChanges = false;
    _message.setText("");
    _content.clear();
    expand(expand);
  }

  @Nonnull
  public HandlerRegistration addExpandClickHandler(final ClickHandler handler) {
    return _title.addClickHandler(handler);
  }

  public void setContent(final IsWidget content) {
    _content.setWidget(content);
  }

  public void setSaveClickHandler(final ClickHandler handler) {
    // Only one save handler is ever active; a refill replaces the old one instead of adding a
    // second.
    if (_saveRegistration != null) {
      _saveRegistration.removeHandler();
    }
    _saveRegistration = _save.addClickHandler(handler);
    _save.setVisible(true);
  }

  public void setCancelClickHandler(final ClickHandler handler) {
    if (_cancelRegistration != null) {
      _cancelRegistration.removeHandler();
    }
    _cancelRegistration = _cancel.addClickHandler(handler);
    _cancel.setVisible(true);
  }

  /** Shows that a request of the section runs; its buttons wait meanwhile. */
  public void setDisplayLoading(final boolean loading) {
    _loading.setVisible(loading);
    // The buttons are disabled while a request runs, so a save is not sent twice.
    _save.setEnabled(!loading);
    _cancel.setEnabled(!loading);
  }

  /** Shows a message under the content, such as the outcome of a save; empty for none. */
  public void setMessage(final String message, final boolean error) {
    _message.setText(message);
    // The error style is removed again for a plain message.
    _message.setStyleName("error", error);
  }

  public boolean hasChanges() {
    return _hasChanges;
  }

  /**
   * Setter with the getter's name; field edits, saves and resets change the flag.
   */
  public void hasChanges(final boolean hasChanges) {
    _hasChanges = hasChanges;
  }
}
