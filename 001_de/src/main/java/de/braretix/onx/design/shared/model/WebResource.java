package de.braretix.onx.design.shared.model;

/**
 * A group of CSS or JS files that wro4j serves under /assets.
 */
public interface WebResource {

  /** What a group holds. */
  enum WebResourceType {
    CSS,
    JS
  }

  /**
   * The group's name under /assets.
   */
  String getGroupName();

  WebResourceType getType();
}
