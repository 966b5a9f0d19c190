package de.braretix.onx.news.business;

import de.braretix.onx.common.presentation.client.ui.JustNativeApp;

import javax.annotation.ParametersAreNonnullByDefault;

import jsinterop.annotations.JsOverlay;
import jsinterop.annotations.JsPackage;
import jsinterop.annotations.JsProperty;
import jsinterop.annotations.JsType;

/**
 * The props a news app is rendered with: a plain JavaScript object whose keys are the names below
 * and whose links are JavaScript functions.
 */
@ParametersAreNonnullByDefault
@JsType(isNative = true, namespace = JsPackage.GLOBAL, name = "Object")
public class NewsComponentProps implements JustNativeApp.JustAppProps {

  /**
   * Because this is a native type named Object, an instance is a plain JavaScript object, and
   * these fields are its properties under the given names. Renaming a name here changes what the
   * news app receives.
   */
  @JsProperty(name = "postId")
  private String _postId;

  @JsProperty(name = "locale")
  private String _locale;

  @JsProperty(name = "linkToChannel")
  private LinkToChannel _linkToChannel;

  /**
   * Both link types are JsFunctions, so they reach the app as callable functions. linkToFeed, by
   * contrast, is a ready token string.
   */
  @JsProperty(name = "linkToPost")
  private LinkToPost _linkToPost;

  @JsProperty(name = "linkToFeed")
  private String _linkToFeed;

  @JsProperty(name = "baseName")
  private String _baseName;

  /**
   * The props of the app that shows one post.
   *
   * @param postId the post's global id, such as "WORKSTREAM_MESSAGE,42"
   * @param locale the page's locale name, such as "de"
   * @param linkToFeed the history token of the feed
   * @param baseName the prefix of the app's keys
   */
  @JsOverlay
  public static NewsComponentProps createWithPostId(final String postId, final String locale,
      final LinkToChannel linkToChannel, final LinkToPost linkToPost, final String linkToFeed,
      final String baseName) {
    // On a native type, new creates an empty JavaScript object. Only JsOverlay methods may hold
    // code like this.
    final NewsComponentProps props = new NewsComponentProps();
    props._postId = postId;
    props._locale = locale;
    props._linkToChannel = linkToChannel;
    props._linkToPost = linkToPost;
    props._linkToFeed = linkToFeed;
    props._baseName = baseName;
    return props;
  }
}
