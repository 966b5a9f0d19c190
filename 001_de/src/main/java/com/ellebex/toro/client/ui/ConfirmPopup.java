package com.ellebex.toro.client.ui;

import com.ellebex.toro.client.mediator.I18nMediator;
import com.github.gwtbootstrap.client.ui.Button;
import com.github.gwtbootstrap.client.ui.constants.ButtonType;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * A modal popup that asks a question, with an accept and a cancel button; cancel closes it.
 */
@ParametersAreNonnullByDefault
public class ConfirmPopup extends PopupPanel {

  private final SimplePanel _content = new SimplePanel();
  private final Button _accept = new Button(I18nMediator.BASIC_CONSTANTS.confirm());
  private final Button _cancel = new Button(I18nMediator.BASIC_CONSTANTS.decline());

  private ConfirmPopup(final String question, final boolean hideOnAccept) {
    super(false, true);
    setGlassEnabled(true);
    addStyleName("confirm-popup");
    final Label questionLabel = new Label(question);
    questionLabel.addStyleName("confirm-popup-question");
    _content.setWidget(questionLabel);
    _accept.setType(ButtonType.PRIMARY);
    _accept.addStyleName("confirm-popup-accept");
    _cancel.addStyleName("confirm-popup-cancel");
    _cancel.addClickHandler(event -> hide());
    if (hideOnAccept) {
      _accept.addClickHandler(event -> hide());
    }
    final FlowPanel buttons = new FlowPanel();
    buttons.addStyleName("confirm-popup-buttons");
    buttons.add(_accept);
    buttons.add(_cancel);
    final FlowPanel panel = new FlowPanel();
    panel.add(_content);
    panel.add(buttons);
    setWidget(panel);
  }

  /**
   * A popup asking the question; when hideOnAccept is false, the accept handlers hide it
   * themselves.
   */
  @Nonnull
  public static ConfirmPopup makeConfirmPopup(final String question, final boolean hideOnAccept) {
    return new ConfirmPopup(question, hideOnAccept);
  }

  public void addOnAcceptClickHandler(final ClickHandler handler) {
    _accept.addClickHandler(handler);
  }

  /** Shows the widget instead of the question, and no buttons (a spinner while a request runs). */
  public void setContent(final Widget content) {
    _content.setWidget(content);
    _accept.setVisible(false);
    _cancel.setVisible(false);
  }

  @Override
  public void show() {
    super.show();
    center();
  }
}
