package de.braretix.onx.searchnew.shared.model;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import de.braretix.onx.container.shared.model.EntityId;

import java.io.Serializable;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * A search: its text, what it looks for and where, its order and narrowing conditions, its engine
 * and facets.
 */
@ParametersAreNonnullByDefault
public class SearchParameters implements Serializable {

  /**
   * The fields are assigned without checks, so the non-null parameters are not enforced here.
   */
  private static final long serialVersionUID = 1L;

  @Nullable
  private String _text;
  /**
   * Null means no filter type; hasFilterOrSubFilter counts only a non-null one.
   */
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

  /** @return whether the query has text */
  public boolean hasText() {
    // Whitespace counts as no text: null and "   " both give false.
    return _text != null && !_text.trim().isEmpty();
  }

  @CheckForNull
  public String getText() {
    return _text;
  }

  @CheckForNull
  public FilterType getFilterType() {
    return _filterType;
  }

  public SearchContext getContext() {
    return _context;
  }

  @CheckForNull
  public EntityId getContextEntityId() {
    return _contextEntityId;
  }

  /** @return the entities above the context entity, from the top */
  @Nonnull
  public ImmutableList<EntityId> getContextHierarchy() {
    // A null hierarchy reads as an empty list, so callers never need a null check.
    return _contextHierarchy == null ? ImmutableList.<EntityId>of() : _contextHierarchy;
  }

  public SortType getSortType() {
    return _sortType;
  }

  @Nonnull
  public ImmutableSet<SubFilter> getSubFilters() {
    // Null sub-filters read as an empty set, as the hierarchy does.
    return _subFilters == null ? ImmutableSet.<SubFilter>of() : _subFilters;
  }

  public SearchProviderId getSearchProvider() {
    return _searchProvider;
  }

  public boolean hasDefaultSearchProvider() {
    // Identity comparison is exact for enum constants.
    return _searchProvider == SearchProviderId.JUCO_ID;
  }

  /** @return whether a filter type or sub-filters narrow the results */
  public boolean hasFilterOrSubFilter() {
    // False only when there is no filter type and the set of sub-filters is empty.
    return _filterType != null || !getSubFilters().isEmpty();
  }

  /** @return these parameters in the context of the given entity */
  @Nonnull
  public SearchParameters withEntityId(final EntityId contextEntityId) {
    // Returns a new object and leaves this one unchanged. The old hierarchy is kept, so it may not
    // fit the new entity unless withContextHierarchy follows.
    return new SearchParameters(_text, _filterType, _context, contextEntityId, _contextHierarchy, _sortType,
        _subFilters, _searchProvider, _facets);
  }

  @Nonnull
  public SearchParameters withContextHierarchy(final ImmutableList<EntityId> contextHierarchy) {
    return new SearchParameters(_text, _filterType, _context, _contextEntityId, contextHierarchy, _sortType,
        _subFilters, _searchProvider, _facets);
  }

  @Nonnull
  public SearchParameters withSubfilters(final ImmutableSet<? extends SubFilter> subFilters) {
    // copyOf widens the element type to SubFilter; Guava rejects null elements.
    return new SearchParameters(_text, _filterType, _context, _contextEntityId, _contextHierarchy, _sortType,
        ImmutableSet.<SubFilter>copyOf(subFilters), _searchProvider, _facets);
  }
}
