/*
 * Feeds a calendar with appointments taken from search results. For each requested date range it
 * copies the stored search parameters with a start-and-end-date subfilter, runs one search through
 * the client factory's search controller, and keeps only results that are entity badges whose
 * entity type has duration times switched on. The kept badges go to the caller's callback in
 * search-result order. A search failure goes straight to the callback unchanged.
 */
package de.braretix.onx.calendar.presentation.client;

import com.ellebex.toro.util.client.HostPropertiesMediator;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.gwt.user.client.rpc.AsyncCallback;

import de.braretix.onx.common.presentation.client.ClientFactory;
import de.braretix.onx.container.shared.model.EntityBadge;
import de.braretix.onx.container.shared.model.EntityDurationTimeOption;
import de.braretix.onx.searchnew.shared.model.ArticleSearchResultBadgeModel;
import de.braretix.onx.searchnew.shared.model.ChapterSearchResultBadgeModel;
import de.braretix.onx.searchnew.shared.model.ChatSearchResultBadgeModel;
import de.braretix.onx.searchnew.shared.model.ConversationSearchResultBadgeModel;
import de.braretix.onx.searchnew.shared.model.DriveDocumentSearchResultBadgeModel;
import de.braretix.onx.searchnew.shared.model.EntitySearchResultBadgeModel;
import de.braretix.onx.searchnew.shared.model.FederatedSearchResultEntry;
import de.braretix.onx.searchnew.shared.model.JucoOnlySearchResultVisitor;
import de.braretix.onx.searchnew.shared.model.NewsChannelSearchResultBadgeModel;
import de.braretix.onx.searchnew.shared.model.NewsPostSearchResultBadgeModel;
import de.braretix.onx.searchnew.shared.model.PersonSearchResultBadgeModel;
import de.braretix.onx.searchnew.shared.model.SearchParameters;
import de.braretix.onx.searchnew.shared.model.SearchResult;
import de.braretix.onx.searchnew.shared.model.SearchResultBadgeModel;
import de.braretix.onx.searchnew.shared.model.SearchResultBadgeVisitor;
import de.braretix.onx.searchnew.shared.model.StartAndEndDateSubFilter;
import de.braretix.onx.searchnew.shared.model.WikiSearchResultBadgeModel;
import de.braretix.onx.searchnew.shared.model.WorkstreamSearchResultBadgeModel;

import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Data provider for calendars using the search implementation
 */
public class SearchAppointmentCalendarDataProvider implements CalendarDataProvider {

  /**
   * Supplies the search controller on every getAppointments call.
   */
  private final ClientFactory _clientFactory;
  /**
   * Base search parameters, set once in the constructor. Each call builds its own derived copy
   * with withSubfilters, so concurrent ranges do not share a subfilter.
   */
  private final SearchParameters _parameters;

  /**
   * Constructor
   *
   * @param parameters search parameters to use
   */
  public SearchAppointmentCalendarDataProvider(@Nonnull ClientFactory clientFactory, @Nonnull SearchParameters parameters) {
    _clientFactory = clientFactory;
    _parameters = parameters;
  }

  /**
   * The range filter is passed to withSubfilters as a one-element set, so the search is narrowed
   * to start and end. Exactly one of onSuccess or onFailure is forwarded per search.
   */
  @Override
  public void getAppointments(final Date start, final Date end, final AsyncCallback<Iterable<? extends EntityBadge>> callback) {
    SearchParameters sp = _parameters.withSubfilters(ImmutableSet.of(new StartAndEndDateSubFilter(start, end)));
    // Results are requested from offset 0 with Integer.MAX_VALUE as the size, so all matches for
    // the range come back in a single response rather than in pages.
    _clientFactory.searchFactory().controller().search(sp, 0, Integer.MAX_VALUE, null,
        new AsyncCallback<SearchResult<FederatedSearchResultEntry>>() {
          @Override
          public void onFailure(Throwable throwable) {
            callback.onFailure(throwable);
          }

          @Override
          public void onSuccess(SearchResult<FederatedSearchResultEntry> result) {
            List<EntityBadge> entityBadges = Lists.newArrayList();
            // A null search result counts as empty, so the caller still gets onSuccess with an
            // empty list, not an exception.
            ImmutableList<FederatedSearchResultEntry> results = result != null ? result.getResults() : ImmutableList.<FederatedSearchResultEntry> of();
            for (final FederatedSearchResultEntry entry : results) {
              // Only visitSearchResultBadgeModel is overridden here. A badge model is then
              // dispatched a second time, by kind, to AppointmentBadgeVisitor, whose answer
              // becomes resultBadge.
              final EntitySearchResultBadgeModel resultBadge = entry.invite(new JucoOnlySearchResultVisitor<EntitySearchResultBadgeModel>() {
                @Override
                public EntitySearchResultBadgeModel visitSearchResultBadgeModel(SearchResultBadgeModel<?, ?> badge) {
                  return badge.visit(AppointmentBadgeVisitor.INSTANCE);
                }
              });
              // Null means the entry is not an appointment, for example a person or wiki badge,
              // and is skipped. The callback list holds only non-null badges.
              if (resultBadge != null) {
                entityBadges.add(resultBadge);
              }
            }
            callback.onSuccess(entityBadges);
          }
        });
  }

  /**
   * Stateless visitor kept as a single enum constant, so it is shared across all searches without
   * being allocated again. It returns an entity badge or null.
   */
  private enum AppointmentBadgeVisitor implements SearchResultBadgeVisitor<EntitySearchResultBadgeModel> {
    INSTANCE;

    @Override
    public EntitySearchResultBadgeModel visitPerson(PersonSearchResultBadgeModel person) {
      return null;
    }

    @Override
    public EntitySearchResultBadgeModel visitEntity(EntitySearchResultBadgeModel entity) {
      // The entity's type config decides. If its duration time option is OFF, the badge is
      // dropped; any other option keeps it. For example, an entity of a type with duration OFF
      // returns null even when its dates fall inside the range.
      return HostPropertiesMediator.getClientEntityConfig(entity.getType()).getDurationTimeOption() != EntityDurationTimeOption.OFF ? entity : null;
    }

    @Override
    public EntitySearchResultBadgeModel visitWorkstream(WorkstreamSearchResultBadgeModel workstream) {
      return null;
    }

    @Override
    public EntitySearchResultBadgeModel visitNewsPost(NewsPostSearchResultBadgeModel model) {
      return null;
    }

    @Override
    public EntitySearchResultBadgeModel visitNewsChannel(NewsChannelSearchResultBadgeModel model) {
      return null;
    }

    @Override
    public EntitySearchResultBadgeModel visitConversation(ConversationSearchResultBadgeModel conversation) {
      return null;
    }

    @Override
    public EntitySearchResultBadgeModel visitChat(ChatSearchResultBadgeModel chat) {
      return null;
    }

    @Override
    public EntitySearchResultBadgeModel visitDriveDocument(DriveDocumentSearchResultBadgeModel driveDocument) {
      return null;
    }

    @Override
    public EntitySearchResultBadgeModel visitWiki(WikiSearchResultBadgeModel wiki) {
      return null;
    }

    @Override
    public EntitySearchResultBadgeModel visitChapter(ChapterSearchResultBadgeModel chapter) {
      return null;
    }

    @Override
    public EntitySearchResultBadgeModel visitArticle(ArticleSearchResultBadgeModel article) {
      return null;
    }
  }

}
