/*
 * Binds to the JavaScript class just.news.TopNewsApp through JsInterop; render and remove are
 * implemented by that script, so it must be loaded before an instance is used.
 */
package de.braretix.onx.topnews.presentation.client.ui;

import com.google.gwt.dom.client.Element;

import de.braretix.onx.common.presentation.client.ui.JustNativeApp;

import javax.annotation.ParametersAreNonnullByDefault;

import jsinterop.annotations.JsType;

@ParametersAreNonnullByDefault
@JsType(isNative = true, namespace = "just.news", name = "TopNewsApp")
public class TopNewsComponent implements JustNativeApp
{

  @Override
  public native void remove();

  @Override
  public native void render(Element element, JustAppProps componentProps);

}
