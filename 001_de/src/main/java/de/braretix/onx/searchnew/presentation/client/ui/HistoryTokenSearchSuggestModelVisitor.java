/*
 * Turns every kind of search suggestion into the history token to navigate to when it is chosen.
 * Entity, person, workstream, conversation and drive suggestions delegate to their handlers or to
 * the drive factory. News, chat and wiki tokens are built by joining a fixed path and the id. Only
 * the conversation token uses the query, and only the drive token uses the client factory.
 */
package de.braretix.onx.searchnew.presentation.client.ui;

import de.braretix.onx.common.presentation.client.ClientFactory;
import de.braretix.onx.container.presentation.client.ui.EntityOverviewHandler;
import de.braretix.onx.container.presentation.client.ui.ReactProfileComponent;
import de.braretix.onx.container.shared.model.NewsChannelId;
import de.braretix.onx.container.shared.model.NewsPostId;
import de.braretix.onx.conversation.presentation.client.NgConversationHandler;
import de.braretix.onx.searchnew.shared.model.ArticleSuggest;
import de.braretix.onx.searchnew.shared.model.ChapterSuggest;
import de.braretix.onx.searchnew.shared.model.ChatSuggest;
import de.braretix.onx.searchnew.shared.model.ConversationSuggest;
import de.braretix.onx.searchnew.shared.model.DriveDocumentSuggest;
import de.braretix.onx.searchnew.shared.model.EntitySuggest;
import de.braretix.onx.searchnew.shared.model.NewsChannelSuggest;
import de.braretix.onx.searchnew.shared.model.NewsPostSuggest;
import de.braretix.onx.searchnew.shared.model.PersonSuggest;
import de.braretix.onx.searchnew.shared.model.SearchSuggestModelVisitor;
import de.braretix.onx.searchnew.shared.model.WikiSuggest;
import de.braretix.onx.searchnew.shared.model.WorkstreamSuggest;
import de.braretix.onx.workstream.presentation.client.ui.WorkstreamMessageHandler;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class HistoryTokenSearchSuggestModelVisitor implements SearchSuggestModelVisitor<String> {

    /**
     * Kept so a conversation suggestion opens a message search for the typed text. It may be null.
     */
    private final String _suggestQuery;
    private final ClientFactory _clientFactory;

    public HistoryTokenSearchSuggestModelVisitor(@Nullable String suggestQuery, ClientFactory clientFactory) {
        this._suggestQuery = suggestQuery;
        this._clientFactory = clientFactory;
    }

    @Nonnull
    @Override
    public String visitEntity(final EntitySuggest entity) {
        return EntityOverviewHandler.token(entity.getId());
    }

    @Nonnull
    @Override
    public String visitPerson(final PersonSuggest person) {
        return ReactProfileComponent.token(person.getId());
    }

    @Nonnull
    @Override
    public String visitWorkstream(final WorkstreamSuggest workstream) {
        return WorkstreamMessageHandler.token(workstream.getId());
    }

    @Override
    public String visitNewsPost(NewsPostSuggest newsPostSuggest) {
        NewsPostId newsPostId = newsPostSuggest.getId();
        // A post with id 42 gives "/snowball/posts/42". This is the same path the news post badge
        // builds, so both must change together.
        return "/snowball/posts/" + newsPostId.getId();
    }

    @Override
    public String visitNewsChannel(NewsChannelSuggest newsChannelSuggest) {
        NewsChannelId newsChannelId = newsChannelSuggest.getId();
        // A channel with id 7 gives "/snowball/channel/7". This matches the token built by the
        // news channel badge and by the post badge's parent link.
        return "/snowball/channel/" + newsChannelId.getId();
    }

    @Override
    public String visitConversation(final ConversationSuggest conversation) {
        // The only visit that uses the query, passing it on with the conversation id.
        return NgConversationHandler.messageSearchToken(conversation.getId(), _suggestQuery);
    }

    @Override
    public String visitChat(final ChatSuggest chat) {
        // String concatenation appends the id's string form directly after the "/chat/" prefix.
        return "/chat/" + chat.getId();
    }

    @Override
    public String visitDriveDocument(final DriveDocumentSuggest driveDocument) {
        // Uses the same arguments as the drive badge's token (id, document type, parent id), so a
        // suggestion and a result for one document navigate alike.
        return _clientFactory.driveFactory().getHistoryToken(
                driveDocument.getId(),
                driveDocument.getDocumentType(),
                driveDocument.getParentId());
    }

    @Override
    public String visitWiki(WikiSuggest wikiSuggest) {
        // Each of the three wiki visits joins its own path segment with the id's string form.
        return "wiki/wikis/" + wikiSuggest.getId();
    }

    @Override
    public String visitChapter(ChapterSuggest chapterSuggest) {
        return "wiki/chapters/" + chapterSuggest.getId();
    }

    @Override
    public String visitArticle(ArticleSuggest articleSuggest) {
        return "wiki/articles/" + articleSuggest.getId();
    }

}
