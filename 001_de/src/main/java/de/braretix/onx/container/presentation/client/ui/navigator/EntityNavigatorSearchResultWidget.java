/*
 * Shows search results inside an entity navigator, replacing the default result badges with ones
 * that can carry a drill-down link. For each result, getBadge builds a badge factory from the host
 * properties and the current sort type. The factory's visitEntity creates a badge presenter for
 * entity results. The factory and presenter are inner classes so they can read the outer widget's
 * client factory, search parameters and entity. When a result has children, the presenter adds a
 * link to a hierarchy tab whose search parameters move one level deeper.
 */
package de.braretix.onx.container.presentation.client.ui.navigator;

import com.ellebex.toro.client.mediator.I18nMediator;
import com.github.gwtbootstrap.client.ui.base.IconAnchor;
import com.github.gwtbootstrap.client.ui.constants.IconSize;
import com.github.gwtbootstrap.client.ui.constants.IconType;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.gwt.user.client.ui.Widget;

import de.braretix.onx.common.presentation.client.ClientFactory;
import de.braretix.onx.common.shared.model.HostPropertiesBean;
import de.braretix.onx.container.presentation.client.ui.EntityOverviewHandler;
import de.braretix.onx.container.shared.i18n.EntityMessages;
import de.braretix.onx.container.shared.model.EntityId;
import de.braretix.onx.container.shared.model.EntityInfo;
import de.braretix.onx.container.shared.model.EntityType;
import de.braretix.onx.container.shared.model.StaticEntityTab;
import de.braretix.onx.searchnew.presentation.client.SearchTrackingInfo;
import de.braretix.onx.searchnew.presentation.client.ui.EntitySearchResultBadgePresenter;
import de.braretix.onx.searchnew.presentation.client.ui.SearchFilterPresenter;
import de.braretix.onx.searchnew.presentation.client.ui.SearchResultBadgeWidgetFactory;
import de.braretix.onx.searchnew.presentation.client.ui.SearchResultWidget;
import de.braretix.onx.searchnew.shared.model.EntitySearchResultBadgeModel;
import de.braretix.onx.searchnew.shared.model.FederatedSearchResultEntry;
import de.braretix.onx.searchnew.shared.model.LearnToRankToggleValue;
import de.braretix.onx.searchnew.shared.model.SearchParameters;
import de.braretix.onx.searchnew.shared.model.SortType;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class EntityNavigatorSearchResultWidget extends SearchResultWidget {

	/**
	 * The navigator's own entity: its type selects the message bundle for the drill-down title,
	 * and its id is the entity the drill-down token opens.
	 */
	private final EntityInfo _entity;

	public EntityNavigatorSearchResultWidget(final ClientFactory clientFactory, final SearchParameters parameters,
			@Nullable final SearchFilterPresenter searchFilter,
			final EntityInfo entity) {
		super(clientFactory,
				parameters,
				searchFilter,
				null,
				false,
				true,
				null);

		_entity = entity;
	}

	@Override
	protected Widget getBadge(
			final FederatedSearchResultEntry data,
			final boolean first,
			final boolean last,
			@Nullable final SearchTrackingInfo searchTrackingInfo) {

		final HostPropertiesBean hostPropertiesBean = _clientFactory.getHostPropertiesBean();
		// Voting needs both the host voting flag and a learn-to-rank setting other than DISABLED;
		// below it is further limited to relevance sorting.
		final boolean searchResultVotingEnabled = hostPropertiesBean.isSearchResultVotingEnabled()
				&& hostPropertiesBean.getLearnToRankEnabled() != LearnToRankToggleValue.DISABLED;

		// A new factory is built for every badge, so each badge uses the sort type and text in the
		// search parameters at the moment it is rendered; publication dates appear only when
		// sorting by expiration date.
		final SearchResultBadgeWidgetFactory factory = new EntityNavigatorSearchResultBadgeWidgetFactory(
				_clientFactory,
				_searchParameters.getSortType() == SortType.EXPIRATION_DATE,
				isDisplayEntityMemberInfo(),
				searchResultVotingEnabled && _searchParameters.getSortType() == SortType.RELEVANCE,
				_searchParameters.getText(),
				searchTrackingInfo);

		// The base-class overload turns the entry into a widget through this factory.
		return getBadge(factory, data, first, last);
	}

	@ParametersAreNonnullByDefault
	private class EntityNavigatorSearchResultBadgeWidgetFactory extends SearchResultBadgeWidgetFactory {

		public EntityNavigatorSearchResultBadgeWidgetFactory(
				final ClientFactory clientFactory,
				final boolean displayPublicationDate,
				final boolean displayEntityMemberInfo,
				final boolean displayVoting,
				@Nullable final String searchString,
				@Nullable final SearchTrackingInfo searchTrackingInfo) {
			super(
					clientFactory,
					displayPublicationDate,
					displayEntityMemberInfo,
					displayVoting,
					searchString,
					false,
					true,
					searchTrackingInfo,
					null);
		}

		@Override
		public Widget visitEntity(final EntitySearchResultBadgeModel entity) {
			// The outer widget's client factory is the same instance getBadge passed to this
			// factory; _displayVoting becomes the presenter's rate-icon flag.
			return new EntityNavigatorSearchResultBadgePresenter(
					EntityNavigatorSearchResultWidget.this._clientFactory,
					_displayVoting,
					entity,
					getSearchTrackingInfo())
					.getView().asWidget();
		}
	}

	@ParametersAreNonnullByDefault
	private class EntityNavigatorSearchResultBadgePresenter extends EntitySearchResultBadgePresenter {

		public EntityNavigatorSearchResultBadgePresenter(
				final ClientFactory clientFactory,
				final boolean displayRateIcon,
				final EntitySearchResultBadgeModel model,
				@Nullable final SearchTrackingInfo searchTrackingInfo) {
			super(
					clientFactory,
					model,
					false,
					true,
					displayRateIcon,
					searchTrackingInfo,
					null);

			// isHasChildren returns a Boolean, and Boolean.TRUE.equals treats null like false, so
			// results with unknown children get no drill-down link.
			if (Boolean.TRUE.equals(model.isHasChildren())) {
				final SearchParameters currentSearchParameters = EntityNavigatorSearchResultWidget.this.getSearchParameters();
				final EntityId currentContextId = currentSearchParameters.getContextEntityId();
				final ImmutableList<EntityId> newContextHierarchy;
				// The current context is pushed onto the hierarchy before descending, e.g.
				// hierarchy [A] with context B becomes [A, B]; with no context the existing
				// hierarchy is reused unchanged.
				if (currentContextId != null) {
					newContextHierarchy = FluentIterable.from(currentSearchParameters.getContextHierarchy())
							.append(currentContextId).toList();
				} else {
					newContextHierarchy = currentSearchParameters.getContextHierarchy();
				}

				final IconAnchor iconAnchor = new IconAnchor();
				iconAnchor.setIcon(IconType.ANGLE_RIGHT);
				iconAnchor.setIconSize(IconSize.TWO_TIMES);
				final EntityMessages entityMessages = I18nMediator.getEntityMessagesByEntityType(
						EntityNavigatorSearchResultWidget.this._entity.getType());
				iconAnchor.setTitle(entityMessages.showNavigatorContent());
				// Clicking opens the navigator entity's hierarchy tab with the current parameters,
				// changed to the clicked result's id and the extended hierarchy, so each click
				// goes one level down and keeps the trail.
				iconAnchor.setTargetHistoryToken(
						EntityOverviewHandler.token(
								EntityNavigatorSearchResultWidget.this._entity.getId(),
								StaticEntityTab.HIERARCHY,
								EntityNavigatorSearchResultWidget.this._searchParameters.withEntityId(model.getId())
										.withContextHierarchy(newContextHierarchy)));

				// The view shows the link as its context-switch widget; badges without children
				// never set one.
				_view.setContextSwitchWidget(iconAnchor);

			}
		}
	}
}
