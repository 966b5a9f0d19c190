package de.braretix.onx.searchnew.shared.model;

import de.braretix.onx.container.shared.model.SearchableId;

import javax.annotation.Nonnull;

/**
 * The id of a wiki, chapter or article (the wiki app's id); its string form is the plain id that
 * the wiki app's paths name.
 */
public final class WikiItemId implements SearchableId {

  private static final long serialVersionUID = 1L;

  private String _kind;
  private String _id;

  /** For GWT serialization. */
  WikiItemId() {
  }

  /** @param kind WIKI, CHAPTER or ARTICLE */
  public WikiItemId(final String kind, final String id) {
    _kind = kind;
    _id = id;
  }

  @Nonnull
  public String getKind() {
    return _kind;
  }

  @Override
  public String asString() {
    // The kind and the id joined by a comma: kind ARTICLE and id 17 give "ARTICLE,17".
    return _kind + "," + _id;
  }

  @Override
  public boolean equals(final Object o) {
    // Equality and hash include the kind, so a chapter and an article with the same id differ.
    return o instanceof WikiItemId && ((WikiItemId) o).asString().equals(asString());
  }

  @Override
  public int hashCode() {
    return asString().hashCode();
  }

  @Override
  public String toString() {
    // Only the id, so two unequal ids of different kinds print alike.
    return _id;
  }
}
