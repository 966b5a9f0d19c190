package de.braretix.onx.searchnew.shared.model;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import de.braretix.onx.container.shared.model.EntityId;

import java.io.Serializable;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * A search: its text, what it looks for and where, its order and narrowing conditions, its engine
 * and facets.
 */
@ParametersAreNonnullByDefault
public class SearchParameters implements Serializable {

  private static final long serialVersionUID = 1L;

  @Nullable
  private String _text;
  private FilterType _filterType;
  private SearchContext _context;
  @Nullable
  private EntityId _contextEntityId;
  @Nullable
  private ImmutableList<EntityId> _contextHierarchy;
  private SortType _sortType;
  @Nullable
  private ImmutableSet<SubFilter> _subFilters;
  private SearchProviderId _searchProvider;
  private StaticSearchFacetParameters _facets;

  /** For GWT serialization. */
  SearchParameters() {
  }

  /**
   * @param contextEntityId the entity the search stays within (null: everywhere in the context)
   * @param contextHierarchy that entity's parents, the top one first
   */
  public SearchParameters(@Nullable final String text, final FilterType filterType, final SearchContext context,
      @Nullable final EntityId contextEntityId, @Nullable final ImmutableList<EntityId> contextHierarchy,
      final SortType sortType, @Nullable final ImmutableSet<SubFilter> subFilters,
      final SearchProviderId searchProvider, final StaticSearchFacetParameters facets) {
    _text = text;
    _filterType = filterType;
    _context = context;
    _contextEntityId = contextEntityId;
    _contextHierarchy = contextHierarchy;
    _sortType = sortType;
    _subFilters = subFilters;
    _searchProvider = searchProvider;
    _facets = facets;
  }
}
