package de.braretix.onx.components.presentation.client.ui;

import com.google.gwt.dom.client.AnchorElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.user.client.ui.SimplePanel;

/**
 * A panel that is a link: its widget links to a history token.
 */
public class AnchorPanel extends SimplePanel {

  public AnchorPanel() {
    super(Document.get().createAnchorElement());
  }

  public void setTargetHistoryToken(final String token) {
    // Only the fragment is set. For example, the token "home" gives the href "#home".
    AnchorElement.as(getElement()).setHref("#" + token);
  }
}
