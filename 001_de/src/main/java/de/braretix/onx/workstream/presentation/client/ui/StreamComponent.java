/*
 * JsInterop binding to the JavaScript class just.news.StreamApp, whose own methods render the app
 * into a DOM element with the given props and remove it again.
 */
package de.braretix.onx.workstream.presentation.client.ui;

import com.google.gwt.dom.client.Element;

import de.braretix.onx.common.presentation.client.ui.JustNativeApp;

import javax.annotation.ParametersAreNonnullByDefault;

import jsinterop.annotations.JsType;

@ParametersAreNonnullByDefault
@JsType(isNative = true, namespace = "just.news", name = "StreamApp")
public class StreamComponent implements JustNativeApp
{

  @Override
  public native void render(Element element, JustAppProps componentProps);

  @Override
  public native void remove();
}
