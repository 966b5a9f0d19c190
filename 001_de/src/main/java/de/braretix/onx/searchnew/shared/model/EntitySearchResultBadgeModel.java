/*
 * Search result badge for an entity of some EntityType. It carries the entity's parent entities,
 * whether it has children, and start and end dates for types with a duration. Because it
 * implements EntityBadge, code written against that interface can use it, and visitors go to
 * visitEntity.
 */
package de.braretix.onx.searchnew.shared.model;

import de.braretix.onx.common.shared.model.BadgeField;
import de.braretix.onx.container.shared.model.EntityBadge;
import de.braretix.onx.container.shared.model.EntityId;
import de.braretix.onx.container.shared.model.EntityInfo;
import de.braretix.onx.container.shared.model.EntityType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.annotation.CheckForNull;

/**
 * An entity found by the search: its type, its parents and, for types with a duration, its start
 * and end (the calendar's appointments).
 */
public class EntitySearchResultBadgeModel extends SearchResultBadgeModel<EntityId, EntitySearchResultBadgeModel>
    implements EntityBadge {

  private static final long serialVersionUID = 1L;

  private EntityType _type;
  /**
   * Starts as an empty list, which the public constructor replaces with a copy of its argument.
   */
  private ArrayList<EntityInfo> _linkedEntities = new ArrayList<>();
  /**
   * Boxed so that null can mean "not given", apart from true and false.
   */
  private Boolean _hasChildren;
  private Date _startDate;
  private Date _endDate;

  /** For GWT serialization. */
  EntitySearchResultBadgeModel() {
  }

  public EntitySearchResultBadgeModel(final EntityId id, @CheckForNull final String name,
      @CheckForNull final Date modifyDate, final Collection<BadgeField> foundInFields, final EntityType type,
      final List<EntityInfo> linkedEntities, @CheckForNull final Boolean hasChildren,
      @CheckForNull final Date startDate, @CheckForNull final Date endDate) {
    super(id, name, modifyDate, foundInFields);
    _type = type;
    // Copies the given list, so later changes to the caller's list do not reach the badge. A null
    // list makes the ArrayList copy constructor throw a NullPointerException.
    _linkedEntities = new ArrayList<>(linkedEntities);
    _hasChildren = hasChildren;
    _startDate = startDate;
    _endDate = endDate;
  }

  public EntityType getType() {
    return _type;
  }

  /** @return the parents of the entity */
  public List<EntityInfo> getLinkedEntities() {
    // Returns the badge's own list, not a copy, so changes made through it alter the badge.
    return _linkedEntities;
  }

  @CheckForNull
  public Boolean isHasChildren() {
    // May return null; unboxing the result straight into a boolean would then throw a
    // NullPointerException.
    return _hasChildren;
  }

  @CheckForNull
  public Date getStartDate() {
    return _startDate;
  }

  @CheckForNull
  public Date getEndDate() {
    return _endDate;
  }

  @Override
  public <R> R visit(final SearchResultBadgeVisitor<R> visitor) {
    return visitor.visitEntity(this);
  }
}
