/*
 * Result entry from an outside OpenSearch provider, holding a title, a link and an optional
 * description. It goes through the federated visitor instead of the badge visitor.
 */
package de.braretix.onx.searchnew.shared.model;

import javax.annotation.CheckForNull;

/**
 * An entry of an outside (OpenSearch) provider: a title, a link and a description.
 */
public class OpenSearchResultEntry implements FederatedSearchResultEntry {

  private static final long serialVersionUID = 1L;

  private String _title;
  private String _link;
  private String _description;

  /** For GWT serialization. */
  OpenSearchResultEntry() {
  }

  public OpenSearchResultEntry(final String title, final String link, final String description) {
    _title = title;
    _link = link;
    _description = description;
  }

  public String getTitle() {
    return _title;
  }

  public String getLink() {
    return _link;
  }

  @CheckForNull
  public String getDescription() {
    // Null when the provider gave no description.
    return _description;
  }

  @Override
  public <R> R invite(final FederatedSearchResultEntryVisitor<R> visitor) {
    // Goes to visitOpenSearchResultEntry; JucoOnlySearchResultVisitor answers this with null.
    return visitor.visitOpenSearchResultEntry(this);
  }
}
