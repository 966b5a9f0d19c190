package de.braretix.onx.searchnew.shared.model;


/**
 * A suggestion of the search: a wiki.
 */
public class WikiSuggest extends SuggestModel<String, WikiSuggest> {

  private static final long serialVersionUID = 1L;

  private String _id;
  private String _name;

  /** For GWT serialization. */
  WikiSuggest() {
  }

  /**
   * The id is a plain string, not a WikiItemId, so it carries no kind.
   */
  public WikiSuggest(final String id, final String name) {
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
