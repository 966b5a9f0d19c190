/*
 * JsInterop binding to the JavaScript class just.news.PostDetailsApp; WorkstreamMessageHandler
 * wraps an instance in a JustNativeAppWidget with NewsComponentProps to show one message.
 */
package de.braretix.onx.workstream.presentation.client.ui;

import com.google.gwt.dom.client.Element;

import de.braretix.onx.common.presentation.client.ui.JustNativeApp;

import javax.annotation.ParametersAreNonnullByDefault;

import jsinterop.annotations.JsType;

@ParametersAreNonnullByDefault
@JsType(isNative = true, namespace = "just.news", name = "PostDetailsApp")
public class WorkstreamMessageDetailsComponent implements JustNativeApp
{

  @Override
  public native void remove();

  @Override
  public native void render(Element element, JustAppProps componentProps);

}
