/*
 * Finds people for type-ahead suggestions in the person table of the caller's tenant. It returns
 * an empty result without querying unless profiles are requested and the caller has a tenant.
 * Sub-filters narrow the allowed statuses, the sort type picks the order, and offset and limit
 * page the rows. Each row is turned into a PersonSuggest through DBPerson.
 */
package de.braretix.onx.searchnew.business;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import de.braretix.onx.authorization.business.AuthorizationContext;
import de.braretix.onx.common.shared.model.ProfileId;
import de.braretix.onx.person.model.DBPerson;
import de.braretix.onx.searchnew.shared.model.BlockSubFilter;
import de.braretix.onx.searchnew.shared.model.ChatUserSubFilter;
import de.braretix.onx.searchnew.shared.model.PersonSuggest;
import de.braretix.onx.searchnew.shared.model.SearchResult;
import de.braretix.onx.searchnew.shared.model.SortType;
import de.braretix.onx.searchnew.shared.model.StaticFilterType;
import de.braretix.onx.searchnew.shared.model.SubFilter;
import de.braretix.onx.searchnew.shared.model.SuggestModel;

/**
 * Suggestions as one types: the people of the caller's tenant whose name or mail address contains
 * the text, by name.
 */
@Service
@ParametersAreNonnullByDefault
public class SearchService {

  private final NamedParameterJdbcTemplate _jdbcTemplate;

  @Autowired
  public SearchService(final NamedParameterJdbcTemplate jdbcTemplate) {
    _jdbcTemplate = jdbcTemplate;
  }

  @Nonnull
  public SearchResult<SuggestModel<?, ?>> suggest(final String filter, @Nullable final Object context,
      final ImmutableSet<StaticFilterType> filterTypes, final SortType sortType,
      final ImmutableSet<? extends SubFilter> subFilters, final int offset, final int limit,
      final AuthorizationContext authCtx) {
    // A caller without a tenant gets no suggestions at all.
    if (!filterTypes.contains(StaticFilterType.PROFILES) || authCtx.getTenantId() == null) {
      return new SearchResult<>(ImmutableList.of());
    }
    // CHAT_USER takes precedence over NON_BLOCKED when both are present and allows only ACTIVE.
    // NON_BLOCKED alone allows ACTIVE and INACTIVE, and otherwise BLOCKED is included too. The
    // list is built from fixed literals only.
    final String statuses = subFilters.contains(ChatUserSubFilter.CHAT_USER) ? "('ACTIVE')"
        : subFilters.contains(BlockSubFilter.NON_BLOCKED) ? "('ACTIVE', 'INACTIVE')" : "('ACTIVE', 'INACTIVE', 'BLOCKED')";
    // Alphabetical order sorts by the lowercased full name and breaks ties by id, so pages don't
    // overlap; any other sort type orders by id alone.
    final String order = sortType == SortType.ALPHABETICAL ? "lower(first_name || ' ' || last_name), id" : "id";
    // A filter of "Ann" becomes the pattern "%ann%" and matches "joanna smith" by name or "ann@x"
    // by mail address; the offset is applied before the limit.
    final List<SuggestModel<?, ?>> results = _jdbcTemplate.query("SELECT * FROM person WHERE tenant_id = :tenant "
            + "AND status IN " + statuses + " AND (lower(first_name || ' ' || last_name) LIKE :text "
            + "OR lower(email) LIKE :text) ORDER BY " + order + " OFFSET :offset LIMIT :limit",
        new MapSqlParameterSource("tenant", authCtx.getTenantId().getId())
            .addValue("text", "%" + filter.toLowerCase() + "%").addValue("offset", offset).addValue("limit", limit),
        (row, i) -> toSuggest(new DBPerson(row)));
    // The rows are copied into an immutable list in query order.
    return new SearchResult<>(ImmutableList.copyOf(results));
  }

  @Nonnull
  private static PersonSuggest toSuggest(final DBPerson person) {
    // The ProfileId reuses the person's numeric id.
    return new PersonSuggest(new ProfileId(person.getId().getId()), person.getFullName(), person.getImage(),
        person.getModifyDate(), person.isActive(), person.isBlocked());
  }
}
