package de.braretix.onx.common.presentation.client.model;

import com.google.gwt.core.client.JavaScriptObject;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * A plain JavaScript object whose setters chain, as the payloads of the page's scripts take them.
 */
@ParametersAreNonnullByDefault
public class JsDataObject<T extends JsDataObject<T>> extends JavaScriptObject {

  /**
   * Overlay types need a protected empty constructor.
   */
  protected JsDataObject() {
  }

  /**
   * Each call returns a new empty object.
   */
  public static native <T extends JsDataObject<T>> T create() /*-{
    return {};
  }-*/;

  /**
   * Each set writes the key on this object and returns the same object, so calls chain.
   */
  public final native T set(String key, String value) /*-{
    this[key] = value;
    return this;
  }-*/;

  public final native T set(String key, boolean value) /*-{
    this[key] = value;
    return this;
  }-*/;

  public final native T set(String key, int value) /*-{
    this[key] = value;
    return this;
  }-*/;
}
