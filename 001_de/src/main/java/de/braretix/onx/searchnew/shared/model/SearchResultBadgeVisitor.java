/*
 * Has one method per kind of search result badge, each returning an R. A badge's visit calls the
 * method of its kind, as WikiSearchResultBadgeModel calls visitWiki. A new kind therefore needs a
 * method here and in every implementation.
 */
package de.braretix.onx.searchnew.shared.model;

/**
 * Visits the kinds of search results.
 */
public interface SearchResultBadgeVisitor<R> {

  R visitEntity(EntitySearchResultBadgeModel entity);

  R visitPerson(PersonSearchResultBadgeModel person);

  R visitWorkstream(WorkstreamSearchResultBadgeModel workstream);

  R visitNewsPost(NewsPostSearchResultBadgeModel model);

  R visitNewsChannel(NewsChannelSearchResultBadgeModel model);

  R visitConversation(ConversationSearchResultBadgeModel conversation);

  R visitChat(ChatSearchResultBadgeModel chat);

  R visitDriveDocument(DriveDocumentSearchResultBadgeModel driveDocument);

  R visitWiki(WikiSearchResultBadgeModel wiki);

  R visitChapter(ChapterSearchResultBadgeModel chapter);

  R visitArticle(ArticleSearchResultBadgeModel article);
}
