package de.braretix.onx.common.shared.model;

import com.google.common.base.Function;

import java.io.Serializable;

/**
 * A field of a search result that the query matched: its index name and its content, the matches
 * highlighted.
 */
public class BadgeField implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Tolerates null so it can map lists that hold null fields, and a null field gives a null name.
   */
  public static final Function<BadgeField, String> TO_NAME = field -> field == null ? null : field.getName();

  private String _name;
  private String _content;

  /** For GWT serialization. */
  BadgeField() {
  }

  public BadgeField(final String name, final String content) {
    _name = name;
    _content = content;
  }

  public String getName() {
    return _name;
  }

  public String getContent() {
    return _content;
  }

  @Override
  public String toString() {
    // A null name or content prints as "null", for example "title: null".
    return _name + ": " + _content;
  }
}
