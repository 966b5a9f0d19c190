package de.braretix.onx.components.presentation.client.ui;

import com.google.gwt.core.client.ScriptInjector;
import com.google.gwt.dom.client.Document;

import de.braretix.onx.common.presentation.client.model.JsDataObject;

import javax.annotation.Nonnull;

/**
 * The client's tracking service (Holmes, outside code: the script that the shell page names, the
 * setting just-holmes.analytics.url, by default {@code /holmes/analytics.js} on the host, and which
 * defines {@code window.Holmes}). Payloads tracked before it is loaded wait in
 * {@code window.HolmesQueue}, which it takes over.
 */
public class HolmesService {

  /**
   * Set on the first track call and never reset, so the script is injected at most once per
   * service.
   */
  private boolean _loading;

  /** A payload of the tracking: a plain object of its category and data. */
  public static final class HolmesPayload extends JsDataObject<HolmesPayload> {

    protected HolmesPayload() {
    }
  }

  /** @return a new payload of the category (e.g. "SEARCH") */
  @Nonnull
  public HolmesPayload createPayload(final String category) {
    return JsDataObject.<HolmesPayload>create().set("category", category);
  }

  /** Tracks the payload; the first call loads Holmes from the page's data-holmes-analytics-uri. */
  public void track(final HolmesPayload payload) {
    if (!_loading) {
      _loading = true;
      final String uri = Document.get().getBody().getAttribute("data-holmes-analytics-uri");
      // An empty attribute injects nothing, and payloads then stay queued. Injection is also
      // skipped when Holmes is already present.
      if (!uri.isEmpty() && !isLoaded()) {
        ScriptInjector.fromUrl(uri).setWindow(ScriptInjector.TOP_WINDOW).inject();
      }
    }
    // Pushed even while the script is loading: the payload then goes into the queue that Holmes
    // takes over.
    push(payload);
  }

  private static native boolean isLoaded() /*-{
    return !!($wnd.Holmes && $wnd.Holmes.track);
  }-*/;

  private static native void push(HolmesPayload payload) /*-{
    if ($wnd.Holmes && $wnd.Holmes.track) {
      $wnd.Holmes.track(payload);
    } else {
      ($wnd.HolmesQueue = $wnd.HolmesQueue || []).push(payload);
    }
  }-*/;
}
