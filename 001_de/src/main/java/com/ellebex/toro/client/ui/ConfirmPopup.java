package com.ellebex.toro.client.ui;

import com.ellebex.toro.client.mediator.I18nMediator;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.SimplePanel;

import de.braretix.onx.common.shared.i18n.BasicConstants;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * A modal popup that asks a question: accepting runs the accept handlers, declining closes it.
 */
@ParametersAreNonnullByDefault
public class ConfirmPopup extends PopupPanel {

  private final FlowPanel _panel = new FlowPanel();
  private final SimplePanel _content = new SimplePanel();
  private final Button _accept;
  private final Button _decline;
  private boolean _centering;

  private ConfirmPopup(final String question, final boolean hideOnAccept) {
    // No auto-hide and modal: a click outside neither closes the popup nor reaches the page.
    super(false, true);
    setGlassEnabled(true);
    setStyleName("confirm-popup");
    final BasicConstants texts = I18nMediator.BASIC_CONSTANTS;
    _content.setWidget(new HTML(question));
    _content.setStyleName("confirm-popup-content");
    _accept = new Button(texts.confirm());
    _accept.setStyleName("confirm-popup-accept");
    _decline = new Button(texts.decline());
    _decline.setStyleName("confirm-popup-decline");
    // Declining only hides the popup. No handler is told.
    _decline.addClickHandler(event -> hide());
    if (hideOnAccept) {
      // Added before any accept handler, so hiding runs before them; GWT runs click handlers in
      // the order they were added.
      _accept.addClickHandler(event -> hide());
    }
    final FlowPanel buttons = new FlowPanel();
    buttons.setStyleName("confirm-popup-buttons");
    buttons.add(_accept);
    buttons.add(_decline);
    _panel.add(_content);
    _panel.add(buttons);
    setWidget(_panel);
  }

  /** A popup with the question that hides when accepted, and then runs the handler. */
  @Nonnull
  public static ConfirmPopup makeConfirmPopup(final String question, final ClickHandler onAccept) {
    final ConfirmPopup popup = new ConfirmPopup(question, true);
    popup.addOnAcceptClickHandler(onAccept);
    return popup;
  }

  /**
   * A popup with the question; when {@code hideOnAccept} is false, the accept handlers hide it
   * themselves.
   */
  @Nonnull
  public static ConfirmPopup makeConfirmPopup(final String question, final boolean hideOnAccept) {
    return new ConfirmPopup(question, hideOnAccept);
  }

  /**
   * Handlers run in the order they were added, after the hide when the popup hides on accept.
   */
  public void addOnAcceptClickHandler(final ClickHandler handler) {
    _accept.addClickHandler(handler);
  }

  /** The texts of the accept and the decline button. */
  public void setButtonTexts(final String acceptText, final String declineText) {
    _accept.setText(acceptText);
    _decline.setText(declineText);
  }

  /** Replaces the question, such as by a spinner while the accepted request runs. */
  public void setContent(final IsWidget content) {
    _content.setWidget(content);
  }

  /** Shows the popup in the middle of the window. */
  @Override
  public void show() {
    // center() shows the popup through show() again
    if (_centering) {
      super.show();
      return;
    }
    _centering = true;
    try {
      center();
    } finally {
      _centering = false;
    }
  }
}
