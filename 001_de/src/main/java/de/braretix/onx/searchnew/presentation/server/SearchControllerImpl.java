/*
 * Answers the search RPC on the server. search checks that there is a caller with a tenant,
 * rejects unknown "field:" terms, and builds a multi-valued Solr parameter map of query, tenant,
 * visibility and type filters, date overlap filters, sorting, highlighting and paging. It POSTs
 * that map to the core's /select endpoint and turns each returned document into its kind of result
 * model through toEntry. It returns the page together with the total count and whether more
 * results follow. The caller's roles for the visibility filter come from the database on every
 * search. trackFeedback is independent of search: it forwards one user action to the learn-to-rank
 * feedback endpoint. All fields are set once in the constructor.
 */
package de.braretix.onx.searchnew.presentation.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.ImmutableList;

import de.braretix.onx.authorization.business.AuthorizationContext;
import de.braretix.onx.authorization.business.SessionAuthorizationContextProvider;
import de.braretix.onx.common.shared.model.BadgeField;
import de.braretix.onx.common.shared.model.ProfileId;
import de.braretix.onx.container.shared.model.EntityId;
import de.braretix.onx.container.shared.model.EntityInfo;
import de.braretix.onx.container.shared.model.EntityType;
import de.braretix.onx.container.shared.model.ItemId;
import de.braretix.onx.container.shared.model.NewsChannelId;
import de.braretix.onx.container.shared.model.NewsPostId;
import de.braretix.onx.drive.shared.model.DriveDocumentId;
import de.braretix.onx.message.shared.model.ConversationId;
import de.braretix.onx.searchnew.presentation.shared.SearchController;
import de.braretix.onx.searchnew.shared.model.ArticleSearchResultBadgeModel;
import de.braretix.onx.searchnew.shared.model.ChapterSearchResultBadgeModel;
import de.braretix.onx.searchnew.shared.model.ChatId;
import de.braretix.onx.searchnew.shared.model.ChatSearchResultBadgeModel;
import de.braretix.onx.searchnew.shared.model.ConversationSearchResultBadgeModel;
import de.braretix.onx.searchnew.shared.model.DriveDocumentSearchResultBadgeModel;
import de.braretix.onx.searchnew.shared.model.EntitySearchResultBadgeModel;
import de.braretix.onx.searchnew.shared.model.FederatedSearchResultEntry;
import de.braretix.onx.searchnew.shared.model.FilterTypes;
import de.braretix.onx.searchnew.shared.model.InvalidSearchFieldException;
import de.braretix.onx.searchnew.shared.model.NewsChannelSearchResultBadgeModel;
import de.braretix.onx.searchnew.shared.model.NewsPostSearchResultBadgeModel;
import de.braretix.onx.searchnew.shared.model.ParentItemInfo;
import de.braretix.onx.searchnew.shared.model.PersonSearchResultBadgeModel;
import de.braretix.onx.searchnew.shared.model.SearchParameters;
import de.braretix.onx.searchnew.shared.model.SearchResult;
import de.braretix.onx.searchnew.shared.model.SearchTrackingAction;
import de.braretix.onx.searchnew.shared.model.SortType;
import de.braretix.onx.searchnew.shared.model.StartAndEndDateSubFilter;
import de.braretix.onx.searchnew.shared.model.SubFilter;
import de.braretix.onx.searchnew.shared.model.WikiInfo;
import de.braretix.onx.searchnew.shared.model.WikiItemId;
import de.braretix.onx.searchnew.shared.model.WikiSearchResultBadgeModel;
import de.braretix.onx.searchnew.shared.model.WorkstreamSearchResultBadgeModel;
import de.braretix.onx.workstream.shared.model.WorkstreamMessageId;
import de.braretix.onx.workstream.shared.model.WorkstreamMessageType;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * Server side of the search RPC ({@code /rpc/search}). It asks Solr's core "common", the federated
 * index that every app fills with its own documents (the chat service its chats, the people app its
 * persons, the entity, drive, wiki and news apps theirs), for the documents that the caller may
 * read: those whose visible_for_roles name one of the caller's roles (PROFILE#&lt;id&gt;,
 * TENANT#&lt;tenant&gt;, USER_GROUP#&lt;group&gt;) or whose visible_for_persons name the caller, in the
 * caller's tenant. Each document's type gives its kind of result. The learn-to-rank feedback goes
 * to the search service (just.search.internal.url).
 */
@Service
@ParametersAreNonnullByDefault
public class SearchControllerImpl implements SearchController {

  private static final Logger LOG = LoggerFactory.getLogger(SearchControllerImpl.class);
  /** The most results one call gives (the calendar asks for all of a month). */
  private static final int MAX_ROWS = 1000;
  /** A query's "field:value" terms, whose field the index must know. */
  private static final Pattern FIELD_TERM = Pattern.compile("(?:^|\\s)([A-Za-z_][A-Za-z0-9_]*):");
  /**
   * The only field names a query's "field:value" terms may use; any other name makes search throw.
   */
  private static final List<String> SEARCH_FIELDS = List.of("name", "content", "type", "entity_type", "chat_type",
      "modify_date", "publication_date", "start_date", "end_date", "parent_name");

  private final JdbcTemplate _jdbcTemplate;
  private final SessionAuthorizationContextProvider _authorizationContextProvider;
  private final RestTemplate _restTemplate;
  private final String _solrUrl;
  private final String _solrAuthorization;
  /**
   * Base URL of the search service that receives the learn-to-rank feedback.
   */
  private final String _searchUrl;

  @Autowired
  public SearchControllerImpl(final JdbcTemplate jdbcTemplate,
      final SessionAuthorizationContextProvider authorizationContextProvider,
      @Qualifier("adminRestTemplate") final RestTemplate restTemplate,
      @Value("${just.solr.common.url}") final String solrUrl, @Value("${just.solr.username}") final String solrUsername,
      @Value("${just.solr.password}") final String solrPassword,
      @Value("${just.search.internal.url}") final String searchUrl) {
    _jdbcTemplate = jdbcTemplate;
    _authorizationContextProvider = authorizationContextProvider;
    _restTemplate = restTemplate;
    _solrUrl = solrUrl;
    // The Basic authorization value is built once from the UTF-8 bytes of "username:password" in
    // Base64 and then sent with every Solr request.
    _solrAuthorization = "Basic " + Base64.getEncoder()
        .encodeToString((solrUsername + ":" + solrPassword).getBytes(StandardCharsets.UTF_8));
    _searchUrl = searchUrl;
  }

  @Override
  public SearchResult<FederatedSearchResultEntry> search(final SearchParameters parameters, final int offset,
      final int limit, @Nullable final String trackingId) throws InvalidSearchFieldException {
    final AuthorizationContext authCtx = _authorizationContextProvider.getAuthorizationContextForCurrentUser();
    // A caller without a user or a tenant gets an empty result, and no request is made.
    if (authCtx.getUserId() == null || authCtx.getTenantId() == null) {
      return new SearchResult<>(ImmutableList.of());
    }
    final String text = parameters.hasText() ? parameters.getText().trim() : "";
    // Every field term is checked before any query is sent; for example "name:foo bar" passes,
    // while "title:x" throws InvalidSearchFieldException("title").
    final Matcher field = FIELD_TERM.matcher(text);
    while (field.find()) {
      if (!SEARCH_FIELDS.contains(field.group(1))) {
        throw new InvalidSearchFieldException(field.group(1));
      }
    }
    // Clamps the page size to 0..MAX_ROWS; for example a limit of 5000 gives 1000 and -3 gives 0.
    final int rows = Math.max(0, Math.min(limit, MAX_ROWS));
    // A LinkedHashMap of lists, so a key such as "fq" can carry several values, each sent as its
    // own parameter, in insertion order.
    final Map<String, List<String>> query = new LinkedHashMap<>();
    put(query, "defType", "edismax");
    put(query, "qf", "name^2 name_substring content");
    // With no "q" parameter, edismax falls back to matching all documents, so an empty text lists
    // everything the filter queries allow.
    put(query, "q.alt", "*:*");
    if (!text.isEmpty()) {
      put(query, "q", text);
    }
    // The tenant id is escaped before it goes into the filter query.
    put(query, "fq", "tenant_id:" + escape(authCtx.getTenantId().getId().toString()));
    // A document passes when any of the caller's escaped roles is among its visible_for_roles, or
    // when the caller's id is among its visible_for_persons.
    put(query, "fq", "visible_for_roles:(" + String.join(" ", escapeAll(roles(authCtx))) + ") OR visible_for_persons:"
        + authCtx.getUserId().getId());
    final EntityType entityType = FilterTypes.TO_ENTITY_TYPE.apply(parameters.getFilterType());
    if (entityType != null) {
      // A filter type that maps to an entity type limits the results to entity documents of that
      // type.
      put(query, "fq", "type:ENTITY AND entity_type:" + escape(entityType.getName()));
    }
    for (SubFilter subFilter : parameters.getSubFilters()) {
      if (subFilter instanceof StartAndEndDateSubFilter) {
        final StartAndEndDateSubFilter dates = (StartAndEndDateSubFilter) subFilter;
        // Keeps documents whose span overlaps the filter's range: they start no later than the
        // range's end and end no earlier than its start. Instant's toString gives the ISO-8601 UTC
        // form that Solr date ranges accept.
        put(query, "fq", "start_date:[* TO " + dates.getEnd().toInstant() + "] AND end_date:["
            + dates.getStart().toInstant() + " TO *]");
      }
    }
    put(query, "sort", sort(parameters.getSortType()));
    // Adds the relevance score to every stored field of each document.
    put(query, "fl", "*,score");
    put(query, "hl", "true");
    // Only the name_substring and content fields are highlighted; toEntry reads their snippets.
    put(query, "hl.fl", "name_substring content");
    put(query, "hl.tag.pre", "<em>");
    put(query, "hl.tag.post", "</em>");
    // A negative offset is sent as 0.
    put(query, "start", String.valueOf(Math.max(0, offset)));
    put(query, "rows", String.valueOf(rows));
    put(query, "wt", "json");
    final JsonNode answer = select(query);
    final JsonNode docs = answer.path("response").path("docs");
    final JsonNode highlighting = answer.path("highlighting");
    final ImmutableList.Builder<FederatedSearchResultEntry> results = ImmutableList.builder();
    for (JsonNode doc : docs) {
      // The highlighting section is keyed by document id, so each document gets only its own
      // snippets; a document without snippets gets a missing node.
      final FederatedSearchResultEntry entry = toEntry(doc, highlighting.path(doc.path("id").asText()));
      if (entry != null) {
        results.add(entry);
      }
    }
    // numFound counts every matching document, not just this page.
    final int numberOfResults = answer.path("response").path("numFound").asInt();
    LOG.debug("Search {} ({}): {} results", trackingId, text, numberOfResults);
    // More results follow when the offset plus this page's size is below the total; for example
    // offset 20, 10 documents and 35 found gives 30 < 35, so true.
    return new SearchResult<>(results.build(), numberOfResults, offset + docs.size() < numberOfResults);
  }

  @Override
  public void trackFeedback(final String searchId, final String compoundId, final SearchTrackingAction action,
      final SortType sortType) {
    // Feedback is sent even without a user; in that case profileId is null.
    final AuthorizationContext authCtx = _authorizationContextProvider.getAuthorizationContextForCurrentUser();
    final Map<String, Object> feedback = new LinkedHashMap<>();
    feedback.put("searchId", searchId);
    feedback.put("compoundId", compoundId);
    feedback.put("action", action.name());
    feedback.put("sortType", sortType.name());
    // For example user id 7 gives "PROFILE,7".
    feedback.put("profileId", authCtx.getUserId() == null ? null : "PROFILE," + authCtx.getUserId().getId());
    // Posts the feedback map to the search service; the answer body is not used.
    _restTemplate.postForObject(_searchUrl + "/admin/jobs/learnToRank/feedback", feedback, Map.class);
  }

  /** The caller's roles: their profile, their tenant and their user groups. */
  @Nonnull
  private List<String> roles(final AuthorizationContext authCtx) {
    // For example user 7 in tenant 3, member of group 11, gives PROFILE#7, TENANT#3 and
    // USER_GROUP#11.
    final List<String> roles = new ArrayList<>();
    roles.add("PROFILE#" + authCtx.getUserId().getId());
    roles.add("TENANT#" + authCtx.getTenantId().getId());
    // Adds every group of the caller's tenant that either contains all tenant users or has the
    // caller as a member; the SQL builds the "USER_GROUP#" string itself with ||.
    roles.addAll(_jdbcTemplate.queryForList("SELECT 'USER_GROUP#' || g.id FROM user_group g WHERE g.tenant_id = ? "
            + "AND (g.all_tenant_users OR EXISTS (SELECT 1 FROM user_group_member m WHERE m.user_group_id = g.id "
            + "AND m.person_id = ?))", String.class, authCtx.getTenantId().getId(), authCtx.getUserId().getId()));
    return roles;
  }

  @Nonnull
  private static String sort(final SortType sortType) {
    // Every order ends with "id asc", so documents with equal keys stay in the same order from
    // page to page. Any sort type not listed, relevance among them, sorts by score, then newest
    // change first.
    switch (sortType) {
      case ALPHABETICAL:
        return "name_sort asc, id asc";
      case TIME_ASCENDING:
        return "modify_date asc, id asc";
      case EXPIRATION_DATE:
        return "publication_date desc, id asc";
      default:
        return "score desc, modify_date desc, id asc";
    }
  }

  @Nonnull
  private JsonNode select(final Map<String, List<String>> query) {
    final HttpHeaders headers = new HttpHeaders();
    // Each request carries the precomputed Basic authorization.
    headers.set(HttpHeaders.AUTHORIZATION, _solrAuthorization);
    headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
    // The parameters are sent as a form-encoded POST body to the core's /select, and the answer is
    // read as a JSON tree.
    return _restTemplate.postForObject(_solrUrl + "/select",
        new HttpEntity<MultiValueMap<String, String>>(new LinkedMultiValueMap<>(query), headers), JsonNode.class);
  }

  /** The document as its kind of result; null for a kind this web app does not show. */
  @CheckForNull
  private static FederatedSearchResultEntry toEntry(final JsonNode doc, final JsonNode highlights) {
    final String compoundId = doc.path("id").asText();
    // Drops everything up to the first comma; "X,42" gives "42", and an id without a comma stays
    // whole, because indexOf gives -1.
    final String id = compoundId.substring(compoundId.indexOf(',') + 1);
    // The highlighted name is preferred; without a snippet the plain stored name is used, which
    // can be null.
    final String name = highlight(highlights, "name_substring", text(doc, "name"));
    final Date modifyDate = date(doc, "modify_date");
    final List<BadgeField> foundIn = new ArrayList<>();
    // A content snippet is listed as the "content" found-in field; with no snippet the list stays
    // empty.
    final String content = highlight(highlights, "content", null);
    if (content != null) {
      foundIn.add(new BadgeField("content", content));
    }
    final String parentId = text(doc, "parent_id");
    final String parentName = text(doc, "parent_name");
    switch (doc.path("type").asText()) {
      case "CHAT":
        // Chat documents with a content snippet become conversation results with a UUID
        // conversation id; those without become chat results, whose id is the UUID in its
        // normalized string form. An id that is not a UUID throws IllegalArgumentException.
        return content != null ? new ConversationSearchResultBadgeModel(new ConversationId(UUID.fromString(id)), name,
            modifyDate, foundIn) : new ChatSearchResultBadgeModel(new ChatId(UUID.fromString(id).toString()), name,
            modifyDate, foundIn);
      case "PERSON":
      case "PROFILE":
        // Both "PERSON" and "PROFILE" documents become person results; a non-numeric id throws
        // NumberFormatException out of search.
        return new PersonSearchResultBadgeModel(new ProfileId(Long.parseLong(id)), name, modifyDate, foundIn);
      case "ENTITY":
        final List<EntityInfo> parents = new ArrayList<>();
        // The whole parent_id string goes to EntityId.parse; only a parsed parent is added, with
        // an empty entity type.
        final EntityId parent = EntityId.parse(parentId);
        if (parent != null) {
          parents.add(new EntityInfo(parent, new EntityType(""), parentName, null));
        }
        return new EntitySearchResultBadgeModel(new EntityId(Long.parseLong(id)), name, modifyDate, foundIn,
            new EntityType(doc.path("entity_type").asText()), parents, null, date(doc, "start_date"),
            date(doc, "end_date"));
      case "DRIVE_DOCUMENT":
        // ItemId.parseSafe is used for the parent; a null from it leaves the result without parent
        // info.
        final ItemId parentItem = ItemId.parseSafe(parentId);
        // Only a document_type of exactly "FOLDER" gives a folder; anything else, including a
        // missing type, gives a file.
        return new DriveDocumentSearchResultBadgeModel(new DriveDocumentId(id), name, modifyDate, foundIn,
            "FOLDER".equals(text(doc, "document_type")) ? DriveDocumentSearchResultBadgeModel.DocumentType.FOLDER
                : DriveDocumentSearchResultBadgeModel.DocumentType.FILE, text(doc, "mime_type"),
            parentItem == null ? null : new ParentItemInfo(parentItem, parentName), date(doc, "publication_date"),
            null);
      case "WIKI":
        return new WikiSearchResultBadgeModel(new WikiItemId("WIKI", id), name, modifyDate, foundIn);
      case "CHAPTER":
        return new ChapterSearchResultBadgeModel(new WikiItemId("CHAPTER", id), name, modifyDate, foundIn,
            wikiInfo(parentId, parentName));
      case "ARTICLE":
        return new ArticleSearchResultBadgeModel(new WikiItemId("ARTICLE", id), name, modifyDate, foundIn,
            wikiInfo(parentId, parentName));
      case "NEWS_CHANNEL":
        return new NewsChannelSearchResultBadgeModel(new NewsChannelId(id), name, modifyDate, foundIn);
      case "NEWS_POST":
        // The channel id is the part of parent_id after its first comma, and no parent gives no
        // channel.
        return new NewsPostSearchResultBadgeModel(new NewsPostId(id), name, modifyDate, foundIn, parentName,
            parentId == null ? null : new NewsChannelId(parentId.substring(parentId.indexOf(',') + 1)));
      case "WORKSTREAM_MESSAGE":
        final List<EntityInfo> entities = new ArrayList<>();
        final EntityId entity = EntityId.parse(parentId);
        if (entity != null) {
          entities.add(new EntityInfo(entity, new EntityType(""), parentName, null));
        }
        // Every workstream document becomes a microblog posting, with the parsed parent entity, if
        // any, as its only entity.
        return new WorkstreamSearchResultBadgeModel(new WorkstreamMessageId(Long.parseLong(id)), name, modifyDate,
            foundIn, WorkstreamMessageType.MICROBLOG_POSTING, null, entities, null, List.of(),
            date(doc, "publication_date"), null);
      default:
        // Document types not listed here give null, and search leaves them out of the page while
        // numFound still counts them.
        return null;
    }
  }

  @CheckForNull
  private static WikiInfo wikiInfo(@Nullable final String wikiId, @Nullable final String wikiName) {
    // Keeps the part of the parent id after its first comma; no parent id gives no wiki info.
    return wikiId == null ? null : new WikiInfo(wikiId.substring(wikiId.indexOf(',') + 1), wikiName);
  }

  @CheckForNull
  private static String highlight(final JsonNode highlights, final String field, @Nullable final String fallback) {
    final JsonNode values = highlights.path(field);
    // Takes the first snippet only; a missing field or an empty array gives the fallback.
    return values.isArray() && values.size() > 0 ? values.get(0).asText() : fallback;
  }

  @CheckForNull
  private static String text(final JsonNode doc, final String field) {
    final JsonNode value = doc.path(field);
    // A missing field and an explicit JSON null both give null; any other value is returned as
    // text.
    return value.isMissingNode() || value.isNull() ? null : value.asText();
  }

  @CheckForNull
  private static Date date(final JsonNode doc, final String field) {
    final String value = text(doc, field);
    // Expects an ISO-8601 instant ending in Z, as Solr returns them; any other form throws
    // DateTimeParseException.
    return value == null ? null : Date.from(Instant.parse(value));
  }

  private static void put(final Map<String, List<String>> query, final String name, final String value) {
    // Appends instead of replacing, which is how repeated "fq" values are kept.
    query.computeIfAbsent(name, key -> new ArrayList<>()).add(value);
  }

  @Nonnull
  private static List<String> escapeAll(final List<String> values) {
    // Escapes each value into a new list, in the same order.
    final List<String> escaped = new ArrayList<>();
    values.forEach(value -> escaped.add(escape(value)));
    return escaped;
  }

  /** Escapes the characters of Lucene's query syntax (as SolrJ's ClientUtils.escapeQueryChars). */
  @Nonnull
  static String escape(final String value) {
    final StringBuilder escaped = new StringBuilder();
    for (char c : value.toCharArray()) {
      // Prefixes each query-syntax character, and any whitespace, with a backslash; for example "a
      // b" gives "a\ b" and "x-1" gives "x\-1", while "#" is left as it is.
      if ("\\+-!():^[]\"{}~*?|&;/ ".indexOf(c) >= 0 || Character.isWhitespace(c)) {
        escaped.append('\\');
      }
      escaped.append(c);
    }
    return escaped.toString();
  }
}
