package de.braretix.onx.components.presentation.client.ui;

import de.braretix.onx.common.presentation.client.model.JsDataObject;

import javax.annotation.Nonnull;

/**
 * The client's tracking service (Holmes, outside code: {@code /holmes/analytics.js}, which the
 * shell page loads and which defines {@code window.Holmes}). Payloads tracked before it is loaded
 * wait in {@code window.HolmesQueue}, which it takes over.
 */
public class HolmesService {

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

  public native void track(HolmesPayload payload) /*-{
    if ($wnd.Holmes && $wnd.Holmes.track) {
      $wnd.Holmes.track(payload);
    } else {
      ($wnd.HolmesQueue = $wnd.HolmesQueue || []).push(payload);
    }
  }-*/;
}
