/*
 * Holds the client's text bundles as static fields. GWT.create makes each bundle once, when the
 * class is initialised, so every caller shares the same instances. Most bundles are public. The
 * entity texts are private and reached through two lookups that take an entity type, ignore it and
 * return the same bundle for every type.
 */
package com.ellebex.toro.client.mediator;

import com.google.gwt.core.client.GWT;

import com.ellebex.toro.common.shared.i18n.DocumentConstants;
import de.braretix.onx.comment.shared.i18n.CommentConstants;
import de.braretix.onx.common.shared.i18n.BasicConstants;
import de.braretix.onx.common.shared.i18n.LocalizedMessages;
import de.braretix.onx.container.shared.i18n.EntityConstants;
import de.braretix.onx.container.shared.i18n.EntityMessages;
import de.braretix.onx.conversation.shared.i18n.ChatConstants;
import de.braretix.onx.searchnew.shared.i18n.SearchResultConstants;
import de.braretix.onx.searchnew.shared.i18n.SearchResultMessages;
import de.braretix.onx.wiki.shared.i18n.MultiWikiConstants;
import de.braretix.onx.wiki.shared.i18n.WikiEditorConstants;
import de.braretix.onx.container.shared.model.EntityType;
import de.braretix.onx.person.shared.i18n.ProfileConstants;
import de.braretix.onx.person.shared.i18n.ProfileMessages;
import de.braretix.onx.workstream.shared.i18n.WorkstreamConstants;

import javax.annotation.Nonnull;

/**
 * The client's texts, in the page's locale (see {@code de.braretix.gwt.i18n.dynamic.client.LocaleInfo}).
 */
public final class I18nMediator {

  public static final WorkstreamConstants WORKSTREAM = GWT.create(WorkstreamConstants.class);

  public static final BasicConstants BASIC_CONSTANTS = GWT.create(BasicConstants.class);

  public static final ProfileConstants PROFILE = GWT.create(ProfileConstants.class);

  public static final ProfileMessages PROFILE_MSG = GWT.create(ProfileMessages.class);

  /**
   * Private: callers reach it only through getEntityConstantsByEntityType.
   */
  private static final EntityConstants ENTITY = GWT.create(EntityConstants.class);

  public static final SearchResultConstants SEARCH = GWT.create(SearchResultConstants.class);

  public static final SearchResultMessages SEARCH_MESSAGES = GWT.create(SearchResultMessages.class);

  public static final ChatConstants CHAT = GWT.create(ChatConstants.class);

  public static final CommentConstants COMMENTS = GWT.create(CommentConstants.class);

  public static final WikiEditorConstants WIKI_EDITOR = GWT.create(WikiEditorConstants.class);

  public static final MultiWikiConstants MULTI_WIKI = GWT.create(MultiWikiConstants.class);

  public static final DocumentConstants DOCUMENT = GWT.create(DocumentConstants.class);

  /**
   * Built directly with new, unlike the GWT.create bundles around it.
   */
  public static final LocalizedMessages LOCALIZED_MESSAGES = new LocalizedMessages();

  private static final EntityMessages ENTITY_MESSAGES = GWT.create(EntityMessages.class);

  /**
   * Never instantiated; the class only holds the shared static bundles.
   */
  private I18nMediator() {
  }

  /** @return the navigator texts of the entity type */
  @Nonnull
  public static EntityMessages getEntityMessagesByEntityType(@SuppressWarnings("unused") final EntityType entityType) {
    // The type is never read, so every entity type, and null as well, gets the same EntityMessages
    // instance.
    return ENTITY_MESSAGES;
  }

  /** The texts of the entities; they read the same for every type. */
  @Nonnull
  public static EntityConstants getEntityConstantsByEntityType(final EntityType entityType) {
    // As with the messages, entityType is unused, so each call returns the one EntityConstants
    // bundle.
    return ENTITY;
  }
}
