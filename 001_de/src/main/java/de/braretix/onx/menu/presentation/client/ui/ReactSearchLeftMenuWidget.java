package de.braretix.onx.menu.presentation.client.ui;

import com.ellebex.toro.util.client.LoggingUtil;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.ui.Widget;

import de.braretix.onx.common.presentation.client.ClientFactory;
import de.braretix.onx.common.presentation.client.ui.JustNativeApp;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import jsinterop.annotations.JsOverlay;
import jsinterop.annotations.JsPackage;
import jsinterop.annotations.JsProperty;
import jsinterop.annotations.JsType;

/**
 * The left menu of the search page: the outside React part {@code just.search.SearchLeftMenuApp}
 * of the search bundle, rendered into the widget while it is attached, with the page's locale and
 * the token of the page the search's back link leads to.
 */
@ParametersAreNonnullByDefault
public class ReactSearchLeftMenuWidget extends Widget {

  /** The React part. */
  @JsType(isNative = true, namespace = "just.search", name = "SearchLeftMenuApp")
  static class SearchLeftMenuApp implements JustNativeApp {

    @Override
    public native void remove();

    @Override
    public native void render(Element element, JustAppProps componentProps);
  }

  /** Its props: a plain object {backlinkToken, locale}. */
  @JsType(isNative = true, namespace = JsPackage.GLOBAL, name = "Object")
  static class SearchLeftMenuProps implements JustNativeApp.JustAppProps {

    /**
     * The names given here are the props the React part reads. Renaming the Java fields does not
     * change them.
     */
    @JsProperty(name = "backlinkToken")
    private String _backlinkToken;

    @JsProperty(name = "locale")
    private String _locale;

    /**
     * A JsOverlay method lives only on the Java side, because a native type cannot have real Java
     * methods.
     */
    @JsOverlay
    static SearchLeftMenuProps create(@Nullable final String backlinkToken, final String locale) {
      final SearchLeftMenuProps props = new SearchLeftMenuProps();
      props._backlinkToken = backlinkToken;
      props._locale = locale;
      return props;
    }
  }

  private final ClientFactory _clientFactory;
  @Nullable
  private String _backlinkToken;
  @Nullable
  private SearchLeftMenuApp _app;

  public ReactSearchLeftMenuWidget(final ClientFactory clientFactory, @Nullable final String backlinkToken) {
    _clientFactory = clientFactory;
    _backlinkToken = backlinkToken;
    setElement(Document.get().createDivElement());
    addStyleName("leftmenu");
    addStyleName("leftmenu-search");
  }

  /** The back link leads to the token's page from now on (none for null). */
  public void updateBacklinkToken(@Nullable final String backlinkToken) {
    _backlinkToken = backlinkToken;
    // Before attach, or without the bundle, the token is only stored and is used by the next
    // render.
    if (_app != null) {
      render(_app);
    }
  }

  @Override
  protected void onLoad() {
    super.onLoad();
    // Created again on every attach, because onUnload removes the app and drops it.
    _app = createApp();
    if (_app != null) {
      render(_app);
    }
  }

  @Override
  protected void onUnload() {
    if (_app != null) {
      // The React part is removed before the widget's own unload runs.
      _app.remove();
      _app = null;
    }
    super.onUnload();
  }

  private void render(final SearchLeftMenuApp app) {
    // Each render passes fresh props with the current locale; a null token is passed on as null.
    app.render(getElement(), SearchLeftMenuProps.create(_backlinkToken, _clientFactory.getCurrentLocale()));
  }

  /** The React part, or null (and a warning) when the page did not load the search bundle. */
  @CheckForNull
  private static SearchLeftMenuApp createApp() {
    if (!isAppLoaded()) {
      LoggingUtil.warn(ReactSearchLeftMenuWidget.class, "just.search.SearchLeftMenuApp is not loaded");
      return null;
    }
    return new SearchLeftMenuApp();
  }

  /**
   * Checks each level, so a missing just or just.search gives false instead of a script error.
   */
  private static native boolean isAppLoaded() /*-{
    return !!($wnd.just && $wnd.just.search && $wnd.just.search.SearchLeftMenuApp);
  }-*/;
}
