/*
 * Suggests a workstream message by its id and display name. getId returns the WorkstreamMessageId
 * that the class declares as SuggestModel's id type I.
 */
package de.braretix.onx.searchnew.shared.model;

import de.braretix.onx.workstream.shared.model.WorkstreamMessageId;

/**
 * A suggestion of the search: a workstream message.
 */
public class WorkstreamSuggest extends SuggestModel<WorkstreamMessageId, WorkstreamSuggest> {

  private static final long serialVersionUID = 1L;

  private WorkstreamMessageId _id;
  private String _name;

  /** For GWT serialization. */
  WorkstreamSuggest() {
  }

  public WorkstreamSuggest(final WorkstreamMessageId id, final String name) {
    _id = id;
    _name = name;
  }

  @Override
  public WorkstreamMessageId getId() {
    return _id;
  }

  public String getName() {
    return _name;
  }
}
