package de.braretix.onx.searchnew.shared.model;


/**
 * A suggestion of the search: an article of a wiki.
 */
public class ArticleSuggest extends SuggestModel<String, ArticleSuggest> {

  private static final long serialVersionUID = 1L;

  private String _id;
  private String _name;

  /** For GWT serialization. */
  ArticleSuggest() {
  }

  /**
   * Keyed by a plain String, while the article badge uses a WikiItemId.
   */
  public ArticleSuggest(final String id, final String name) {
    _id = id;
    _name = name;
  }

  @Override
  public String getId() {
    return _id;
  }

  public String getName() {
    return _name;
  }
}
