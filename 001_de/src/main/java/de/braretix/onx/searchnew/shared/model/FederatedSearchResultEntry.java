package de.braretix.onx.searchnew.shared.model;

import java.io.Serializable;

/**
 * One entry of a search result: a badge of the web app's index or an entry of an outside provider.
 */
public interface FederatedSearchResultEntry extends Serializable {

  <R> R invite(FederatedSearchResultEntryVisitor<R> visitor);
}
