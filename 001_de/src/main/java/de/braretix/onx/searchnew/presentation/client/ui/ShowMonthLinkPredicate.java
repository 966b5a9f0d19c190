package de.braretix.onx.searchnew.presentation.client.ui;

import com.ellebex.toro.util.client.HostPropertiesMediator;
import com.google.common.base.Predicate;

import de.braretix.onx.container.shared.model.EntityDurationTimeOption;
import de.braretix.onx.container.shared.model.EntityType;
import de.braretix.onx.searchnew.shared.model.FilterType;
import de.braretix.onx.searchnew.shared.model.FilterTypes;

/**
 * Whether the results of a filter type have a month view: entities of a type with a duration.
 */
enum ShowMonthLinkPredicate implements Predicate<FilterType> {
  INSTANCE;

  @Override
  public boolean apply(final FilterType filterType) {
    final EntityType entityType = FilterTypes.TO_ENTITY_TYPE.apply(filterType);
    // A filter that maps to no entity type never gets a month link; for an entity type, every
    // duration option except OFF gives one.
    return entityType != null
        && HostPropertiesMediator.getClientEntityConfig(entityType).getDurationTimeOption() != EntityDurationTimeOption.OFF;
  }
}
