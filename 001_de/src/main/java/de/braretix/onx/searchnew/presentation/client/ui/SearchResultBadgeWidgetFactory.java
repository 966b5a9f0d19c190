/*
 * Turns search result badge models into widgets by visiting each model kind, building the matching
 * presenter and returning that presenter's view as a widget. The display flags, search string,
 * tracking info and overlay style name are fixed at construction and reused for every visit, so
 * one factory renders a whole list of results the same way. Not every presenter receives every
 * setting. The publication-date flag goes only to person, workstream and drive-document badges.
 * The entity-member flag goes only to person badges. The search string goes only to news post,
 * news channel, conversation and chat badges.
 */
package de.braretix.onx.searchnew.presentation.client.ui;

import com.google.gwt.user.client.ui.Widget;

import de.braretix.onx.common.presentation.client.ClientFactory;
import de.braretix.onx.searchnew.presentation.client.SearchTrackingInfo;
import de.braretix.onx.searchnew.shared.model.ArticleSearchResultBadgeModel;
import de.braretix.onx.searchnew.shared.model.ChapterSearchResultBadgeModel;
import de.braretix.onx.searchnew.shared.model.ChatSearchResultBadgeModel;
import de.braretix.onx.searchnew.shared.model.ConversationSearchResultBadgeModel;
import de.braretix.onx.searchnew.shared.model.DriveDocumentSearchResultBadgeModel;
import de.braretix.onx.searchnew.shared.model.EntitySearchResultBadgeModel;
import de.braretix.onx.searchnew.shared.model.NewsChannelSearchResultBadgeModel;
import de.braretix.onx.searchnew.shared.model.NewsPostSearchResultBadgeModel;
import de.braretix.onx.searchnew.shared.model.PersonSearchResultBadgeModel;
import de.braretix.onx.searchnew.shared.model.SearchResultBadgeVisitor;
import de.braretix.onx.searchnew.shared.model.WikiSearchResultBadgeModel;
import de.braretix.onx.searchnew.shared.model.WorkstreamSearchResultBadgeModel;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class SearchResultBadgeWidgetFactory implements SearchResultBadgeVisitor<Widget> {
	/**
	 * Protected, so subclasses can read the voting setting; the other settings are private.
	 */
	protected final boolean _displayVoting;
	private final boolean _displayPublicationDate;
	private final boolean _displayEntityMemberInfo;
	private final boolean _displayParents;
	private final boolean _displayContextSwitch;

	private final ClientFactory _clientFactory;
	/**
	 * Nullable, and handed unchanged to the four presenters that accept a search string.
	 */
	private final String _searchString;
	private final SearchTrackingInfo _searchTrackingInfo;
	private final String _additionalOverlayStyleName;

	/**
	 * The parameter order differs from the order presenters expect: displayVoting comes before
	 * searchString and displayParents here, so positional callers must follow this signature
	 * exactly.
	 */
	public SearchResultBadgeWidgetFactory(final ClientFactory clientFactory, final boolean displayPublicationDate, final boolean displayEntityMemberInfo,
		final boolean displayVoting, @Nullable final String searchString, final boolean displayParents, final boolean displayContextSwitch,
		@Nullable final SearchTrackingInfo searchTrackingInfo, @Nullable final String additionalOverlayStyleName) {
		_clientFactory = clientFactory;
		_displayPublicationDate = displayPublicationDate;
		_displayEntityMemberInfo = displayEntityMemberInfo;
		_displayParents = displayParents;
		_displayContextSwitch = displayContextSwitch;
		_displayVoting = displayVoting;
		_searchString = searchString;
		_searchTrackingInfo = searchTrackingInfo;
		_additionalOverlayStyleName = additionalOverlayStyleName;
	}

	@Override
	public Widget visitEntity(final EntitySearchResultBadgeModel entity) {
		// Each visit creates a new presenter that the factory does not keep; only its view widget
		// is returned.
		return new EntitySearchResultBadgePresenter(_clientFactory, entity, _displayParents, _displayContextSwitch, _displayVoting, _searchTrackingInfo,
			_additionalOverlayStyleName).getView().asWidget();
	}

	@Override
	public Widget visitPerson(final PersonSearchResultBadgeModel person) {
		// This is the only visitor that also passes the entity-member-info flag.
		return new PersonSearchResultBadgePresenter(_clientFactory, person, _displayPublicationDate, _displayEntityMemberInfo, _displayParents, _displayContextSwitch, _displayVoting,
			_searchTrackingInfo, _additionalOverlayStyleName).getView().asWidget();
	}

	@Override
	public Widget visitWorkstream(final WorkstreamSearchResultBadgeModel workstream) {
		return new WorkstreamSearchResultBadgePresenter(_clientFactory, workstream, _displayPublicationDate, _displayParents, _displayContextSwitch, _displayVoting, _searchTrackingInfo,
			_additionalOverlayStyleName).getView().asWidget();
	}

	@Override
	public Widget visitNewsPost(final NewsPostSearchResultBadgeModel model) {
		// This visitor and the next three pass the search string on, unlike the other kinds.
		return new NewsPostSearchResultBadgePresenter(_clientFactory, model, _searchString, _displayParents, _displayContextSwitch, _displayVoting, _searchTrackingInfo, _additionalOverlayStyleName)
			.getView().asWidget();
	}

	@Override
	public Widget visitNewsChannel(final NewsChannelSearchResultBadgeModel model) {
		return new NewsChannelSearchResultBadgePresenter(_clientFactory, model, _searchString, _displayParents, _displayContextSwitch, _displayVoting, _searchTrackingInfo, _additionalOverlayStyleName)
			.getView().asWidget();
	}

	@Override
	public Widget visitConversation(final ConversationSearchResultBadgeModel conversation) {
		return new ConversationSearchResultBadgePresenter(_clientFactory, conversation, _searchString, _displayParents, _displayContextSwitch, _displayVoting, _searchTrackingInfo,
			_additionalOverlayStyleName)
				.getView().asWidget();
	}

	@Override
	public Widget visitChat(final ChatSearchResultBadgeModel chat) {
		return new ChatSearchResultBadgePresenter(_clientFactory, chat, _searchString, _displayParents, _displayContextSwitch, _displayVoting, _searchTrackingInfo, _additionalOverlayStyleName)
			.getView().asWidget();
	}

	@Override
	public Widget visitDriveDocument(final DriveDocumentSearchResultBadgeModel driveDocument) {
		// The drive-document presenter receives the publication-date flag, as do the person and
		// workstream presenters.
		return new DriveDocumentSearchResultBadgePresenter(
			_clientFactory, driveDocument, _displayPublicationDate, _displayParents, _displayContextSwitch, _displayVoting, _searchTrackingInfo, _additionalOverlayStyleName).getView().asWidget();
	}

	@Override
	public Widget visitWiki(final WikiSearchResultBadgeModel wiki) {
		return new WikiSearchResultBadgePresenter(_clientFactory, wiki, _displayParents, _displayContextSwitch, _displayVoting, _searchTrackingInfo, _additionalOverlayStyleName).getView()
			.asWidget();
	}

	@Override
	public Widget visitChapter(final ChapterSearchResultBadgeModel chapter) {
		return new ChapterSearchResultBadgePresenter(_clientFactory, chapter, _displayParents, _displayContextSwitch, _displayVoting, _searchTrackingInfo, _additionalOverlayStyleName).getView()
			.asWidget();
	}

	@Override
	public Widget visitArticle(final ArticleSearchResultBadgeModel article) {
		return new ArticleSearchResultBadgePresenter(_clientFactory, article, _displayParents, _displayContextSwitch, _displayVoting, _searchTrackingInfo, _additionalOverlayStyleName).getView()
			.asWidget();
	}

	/**
	 * @return the searchTrackingInfo
	 */
	@CheckForNull
	public SearchTrackingInfo getSearchTrackingInfo() {
		// Null when the factory was constructed without tracking info.
		return _searchTrackingInfo;
	}
}
