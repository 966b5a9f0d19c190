/*
 * Holds the state and behaviour shared by the search result badge presenters. The constructor asks
 * the client factory's search factory for a view, passing itself in as that view's presenter;
 * subclasses then fill the view through the protected helpers. Opening a result or voting on it is
 * turned into a tracking call. That call sends an event payload and, unless learn-to-rank is
 * disabled on the host, a ranking feedback request to the search controller. Voting is gated by
 * the display flag and by a one-shot flag, so at most one vote is tracked per presenter instance.
 */
package de.braretix.onx.searchnew.presentation.client.ui;

import com.ellebex.toro.client.mediator.I18nMediator;
import com.ellebex.toro.common.presentation.ui.PersonUtil;
import com.google.common.base.Joiner;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;

import de.braretix.onx.common.presentation.client.ClientFactory;
import de.braretix.onx.common.presentation.client.ClientRelativeDateUtil;
import de.braretix.onx.common.presentation.client.IgnoreResultAsyncCallback;
import de.braretix.onx.common.presentation.client.ui.JucoSafeHtmlTemplates;
import de.braretix.onx.common.presentation.client.ui.RelativeDateLabel;
import de.braretix.onx.common.shared.model.BadgeField;
import de.braretix.onx.common.shared.model.Teaser;
import de.braretix.onx.common.shared.util.CollectionUtil;
import de.braretix.onx.components.presentation.client.ui.HolmesService;
import de.braretix.onx.container.presentation.client.EntityUtils;
import de.braretix.onx.container.shared.model.EntityInfo;
import de.braretix.onx.container.shared.model.SearchableId;
import de.braretix.onx.person.shared.model.PersonTeaserModel;
import de.braretix.onx.searchnew.presentation.client.SearchTrackingInfo;
import de.braretix.onx.searchnew.shared.model.CompoundIdStringUtil;
import de.braretix.onx.searchnew.shared.model.LearnToRankToggleValue;
import de.braretix.onx.searchnew.shared.model.SearchTrackingAction;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class BaseSearchResultBadgePresenter implements SearchResultBadgeView.Presenter {
    protected final SearchResultBadgeView _view;
    protected final ClientFactory _clientFactory;
    /**
     * May be null, in which case track() records nothing, although votes still update the view.
     */
    protected final SearchTrackingInfo _searchTrackingInfo;
    protected final SearchableId _searchResultId;
    protected final boolean _displayVoting;
    /**
     * Set by the first accepted vote and never cleared, so later up or down clicks on this
     * presenter are ignored.
     */
    protected boolean _alreadyVoted = false;

    public BaseSearchResultBadgePresenter(final ClientFactory clientFactory, final boolean withContextSwitch, final boolean displayVoting, final SearchableId searchResultId, @Nullable final SearchTrackingInfo searchTrackingInfo, @Nullable final String additionalOverlayStyleName) {
        _clientFactory = clientFactory;
        _searchTrackingInfo = searchTrackingInfo;
        _searchResultId = searchResultId;
        _displayVoting = displayVoting;
        // Passing this makes the presenter the view's callback target for opening results and
        // voting.
        _view = _clientFactory.searchFactory().getSearchResultBadgeView(this, withContextSwitch, _displayVoting, additionalOverlayStyleName);
    }

    @Override
    public SearchResultBadgeView getView() {
        return _view;
    }

    @Nonnull
    protected static List<String> getParentsHtmlLinks(@Nullable final PersonTeaserModel linkedProfile, @Nullable final List<EntityInfo> linkedEntities) {
        final ImmutableList.Builder<SafeHtml> parentsLinks = ImmutableList.builder();
        parentsLinks.addAll(EntityUtils.createEntityNamesOrLabelsHtml(linkedEntities));
        if (linkedProfile != null) {
            parentsLinks.add(PersonUtil.profileLinkAsHtml(linkedProfile));
        }
        return FluentIterable.from(parentsLinks.build())
                .transform(JucoSafeHtmlTemplates.SAFE_HTML_TO_STRING)
                .toList();
    }

    @Nonnull
    private static String getRelativeDateString(@Nullable final Date date) {
        // A null date yields an empty string instead of a relative time text.
        return date == null ? "" : ClientRelativeDateUtil.INSTANCE.getRelativeTime(date);
    }

    /**
     * This always enables the parent area. The widget is set only when at least one link was
     * built, and its tooltip joins the plain names with the same ", " separator. The tooltip lists
     * the profile name first, whereas the links place it last.
     */
    protected void setParent(@Nullable final PersonTeaserModel linkedProfile, @Nullable final List<EntityInfo> linkedEntities) {
        _view.setParentEnabled(true);
        final List<String> parentsHtmlLinks = getParentsHtmlLinks(linkedProfile, linkedEntities);
        if (!CollectionUtil.isEmpty(parentsHtmlLinks)) {
            final HTML parents = new HTML(Joiner.on(", ").join(parentsHtmlLinks));
            parents.setTitle(Joiner.on(", ").join(getParentsNames(linkedProfile, linkedEntities)));
            _view.setParentWidget(parents);
        }
    }

    private static ImmutableList<String> getParentsNames(@Nullable final PersonTeaserModel linkedProfile, @Nullable final List<EntityInfo> linkedEntities) {
        final ImmutableList.Builder<String> parentNames = ImmutableList.builder();
        if (linkedProfile != null) {
            parentNames.add(PersonUtil.fullName(linkedProfile));
        }
        // Entities whose name is null are filtered out, so the tooltip can list fewer names than
        // there are links.
        if (linkedEntities != null && !CollectionUtil.isEmpty(linkedEntities)) {
            parentNames.addAll(FluentIterable.from(linkedEntities)
                    .transform(Teaser.GET_NAME)
                    .filter(Predicates.<String>notNull())
                    .toList());
        }
        return parentNames.build();
    }

    protected void setLastChangeDate(@Nullable final Date modifyDate) {
        _view.setLastChangeWidget(new Label(getRelativeDateString(modifyDate)));
    }

    protected void addPublicationDate(final boolean show, @Nullable final Date publicationDate) {
        // Nothing is added when the caller turns the date off or there is no date.
        if (!show || publicationDate == null) {
            return;
        }
        _view.addDetails(I18nMediator.SEARCH.publicationDate(), new RelativeDateLabel(publicationDate));
    }

    @Nonnull
    protected static HashMap<String, BadgeField> mapBadgeFieldByName(@Nullable final Collection<BadgeField> badgeFields) {
        if (badgeFields == null) {
            return new HashMap<>();
        }
        final HashMap<String, BadgeField> result =  new HashMap<>(badgeFields.size());
        result.putAll(Maps.uniqueIndex(badgeFields, BadgeField.TO_NAME));
        return result;
    }

    @Override
    public void onSelectResult() {
        track(SearchTrackingAction.USER_OPEN_RESULT);
    }

    @Override
    public void onResultVoteDown() {
        doVote(false);
    }

    @Override
    public void onResultVoteUp() {
        doVote(true);
    }

    private void doVote(final boolean positiveVoting) {
        // Example: clicking up and then down tracks a single USER_UP_VOTE and leaves the view
        // showing an up vote. With voting hidden, nothing is tracked at all.
        if (_alreadyVoted || !_displayVoting) {
            return;
        }
        track(positiveVoting ? SearchTrackingAction.USER_UP_VOTE : SearchTrackingAction.USER_DOWN_VOTE);
        // The flag is set only after track() returns, so an exception thrown while tracking leaves
        // voting open for another attempt.
        _alreadyVoted = true;
        _view.setVoted(positiveVoting);
    }

    private void track(final SearchTrackingAction action) {
        // The constructor accepts null tracking info; in that case nothing is tracked.
        if (_searchTrackingInfo == null) {
            return;
        }
        final HolmesService holmes = _clientFactory.getHolmes();
        // The "SEARCH" payload is enriched by the tracking info with the action and this result's
        // id before it is sent.
        holmes.track(_searchTrackingInfo.addTrackingPayloadData(holmes.createPayload("SEARCH"), action, _searchResultId));
        // Feedback is sent for every toggle value except DISABLED. The result id is first
        // converted to its compound id string, and the reply is ignored through
        // IgnoreResultAsyncCallback.
        if (_clientFactory.getHostPropertiesBean().getLearnToRankEnabled() != LearnToRankToggleValue.DISABLED) {
            _clientFactory.searchFactory().controller().trackFeedback(_searchTrackingInfo.getSearchId(),
                    CompoundIdStringUtil.getCompoundIdSearchStringFromSearchableId(_searchResultId),
                    action,
                    _searchTrackingInfo.getSearchParameters().getSortType(),
                    IgnoreResultAsyncCallback.newCallback());
        }
    }
}
