package de.braretix.onx.container.presentation.client.ui;

import com.ellebex.toro.util.client.LoggingUtil;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.ui.Widget;

import de.braretix.onx.common.presentation.client.ClientFactoryImpl;
import de.braretix.onx.common.presentation.client.ui.JustNativeApp;
import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.common.shared.model.ProfileId;
import de.braretix.onx.common.shared.util.HistoryToken;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import jsinterop.annotations.JsOverlay;
import jsinterop.annotations.JsPackage;
import jsinterop.annotations.JsProperty;
import jsinterop.annotations.JsType;

/**
 * A person's profile: the outside React part {@code just.people.ProfileApp} of the people bundle,
 * rendered into the widget while it is attached, with the profile's id and the page's locale.
 */
@ParametersAreNonnullByDefault
public class ReactProfileComponent extends Widget {

  /** The React part. */
  @JsType(isNative = true, namespace = "just.people", name = "ProfileApp")
  static class ProfileApp implements JustNativeApp {

    @Override
    public native void remove();

    @Override
    public native void render(Element element, JustAppProps componentProps);
  }

  /** Its props: a plain object {profileId, locale}. */
  @JsType(isNative = true, namespace = JsPackage.GLOBAL, name = "Object")
  static class ProfileProps implements JustNativeApp.JustAppProps {

    /**
     * These names become the keys of the plain object handed to the React part.
     */
    @JsProperty(name = "profileId")
    private String _profileId;

    @JsProperty(name = "locale")
    private String _locale;

    @JsOverlay
    static ProfileProps create(final String profileId, final String locale) {
      // With the native Object type, new creates a plain JavaScript object, and the overlay sets
      // its two keys.
      final ProfileProps props = new ProfileProps();
      props._profileId = profileId;
      props._locale = locale;
      return props;
    }
  }

  private final PersonId _personId;
  @Nullable
  private ProfileApp _app;

  public ReactProfileComponent(final PersonId personId) {
    _personId = personId;
    // The div is the React part's container. It is rendered into only while attached.
    setElement(Document.get().createDivElement());
    addStyleName("react-profile");
  }

  /** The token of the person's profile page. */
  @Nonnull
  public static String token(final PersonId personId) {
    // A PROFILE token with the person id as its only parameter.
    return ClientFactoryImpl.INSTANCE.historyManager().createHistoryItem(HistoryToken.PROFILE, personId.getId());
  }

  /** The token of the profile's page. */
  @Nonnull
  public static String token(final ProfileId profileId) {
    return token(profileId.asPersonId());
  }

  @Override
  protected void onLoad() {
    super.onLoad();
    // Created anew on every attach, so a widget that is detached and reattached renders again.
    _app = createApp();
    if (_app != null) {
      // The props carry the profile form of the person id, not the person id itself, plus the
      // current locale.
      _app.render(getElement(), ProfileProps.create(_personId.asProfileId().asString(),
          ClientFactoryImpl.INSTANCE.getCurrentLocale()));
    }
  }

  @Override
  protected void onUnload() {
    // Null when the bundle was missing at attach, and then there is nothing to remove. Removal
    // runs before super.onUnload.
    if (_app != null) {
      _app.remove();
      _app = null;
    }
    super.onUnload();
  }

  /** The React part, or null (and a warning) when the page did not load the people bundle. */
  @CheckForNull
  private static ProfileApp createApp() {
    // Checked on each attach, so a bundle loaded later is still picked up.
    if (!isAppLoaded()) {
      LoggingUtil.warn(ReactProfileComponent.class, "just.people.ProfileApp is not loaded");
      return null;
    }
    return new ProfileApp();
  }

  /**
   * True only when the whole path just.people.ProfileApp exists on the host window.
   */
  private static native boolean isAppLoaded() /*-{
    return !!($wnd.just && $wnd.just.people && $wnd.just.people.ProfileApp);
  }-*/;
}
