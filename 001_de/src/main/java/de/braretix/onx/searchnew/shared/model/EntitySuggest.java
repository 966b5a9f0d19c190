/*
 * Suggestion entry for an entity, holding just its EntityId and display name.
 */
package de.braretix.onx.searchnew.shared.model;

import de.braretix.onx.container.shared.model.EntityId;

/**
 * A suggestion of the search: an entity.
 */
public class EntitySuggest extends SuggestModel<EntityId, EntitySuggest> {

  private static final long serialVersionUID = 1L;

  private EntityId _id;
  private String _name;

  /** For GWT serialization. */
  EntitySuggest() {
  }

  public EntitySuggest(final EntityId id, final String name) {
    _id = id;
    _name = name;
  }

  @Override
  public EntityId getId() {
    // Typed as EntityId, so callers get the entity id without a cast.
    return _id;
  }

  public String getName() {
    return _name;
  }
}
