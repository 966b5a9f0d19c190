package de.braretix.onx.common.presentation.client.ui;

import com.google.gwt.dom.client.Element;

import jsinterop.annotations.JsType;

/**
 * An outside app of the page that renders itself into an element.
 */
@JsType(isNative = true)
public interface JustNativeApp {

  /**
   * The properties an app is rendered with.
   */
  @JsType(isNative = true)
  interface JustAppProps {
  }

  /**
   * JustNativeAppWidget calls this when it is detached.
   */
  void remove();

  /**
   * JustNativeAppWidget calls this each time it is attached.
   */
  void render(Element element, JustAppProps componentProps);
}
