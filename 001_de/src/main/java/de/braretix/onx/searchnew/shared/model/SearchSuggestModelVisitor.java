/*
 * Has one method per kind of search suggestion, each returning a value of type R. An
 * implementation can therefore handle every kind of suggestion without instanceof checks.
 */
package de.braretix.onx.searchnew.shared.model;

/**
 * Visits the kinds of search suggestions.
 */
public interface SearchSuggestModelVisitor<R> {

  R visitEntity(EntitySuggest entity);

  R visitPerson(PersonSuggest person);

  R visitWorkstream(WorkstreamSuggest workstream);

  R visitNewsPost(NewsPostSuggest newsPost);

  R visitNewsChannel(NewsChannelSuggest newsChannel);

  R visitConversation(ConversationSuggest conversation);

  R visitChat(ChatSuggest chat);

  R visitDriveDocument(DriveDocumentSuggest driveDocument);

  R visitWiki(WikiSuggest wiki);

  R visitChapter(ChapterSuggest chapter);

  R visitArticle(ArticleSuggest article);
}
