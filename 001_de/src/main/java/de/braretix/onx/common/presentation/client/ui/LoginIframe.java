/*
 * Wraps a borderless, zero-height iframe in a GWT widget with the "login" style name; the iframe
 * loads the login page, passing the trimmed current locale name as a query parameter.
 */
package de.braretix.onx.common.presentation.client.ui;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.IFrameElement;
import com.google.gwt.user.client.ui.Widget;

import de.braretix.gwt.i18n.dynamic.client.LocaleInfo;

public class LoginIframe extends Widget {
  public LoginIframe() {

    final IFrameElement iframe = Document.get().createIFrameElement();

    iframe.setSrc("/toro/login/show?locale=" + LocaleInfo.getCurrentLocaleName().trim());
    iframe.setFrameBorder(0);
    iframe.setAttribute("height", "0");

    setElement(iframe);


    addStyleName("login");
  }


}
