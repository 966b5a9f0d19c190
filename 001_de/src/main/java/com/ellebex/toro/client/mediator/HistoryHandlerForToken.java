/*
 * Maps each navigation history token to the handler that serves that page, choosing the handler
 * through the token's visitor rather than by comparing token values. The map's create hook
 * receives a token, and the token calls back exactly one visit method on an anonymous visitor,
 * whose return value becomes the handler for that token. Some branches return a shared INSTANCE
 * singleton, while others construct a new handler, most of them given the client factory captured
 * in the constructor. The factory is the only state the visitor shares with this class, so it must
 * be set before create is first called.
 */
package com.ellebex.toro.client.mediator;

import com.ellebex.toro.account.presentation.ui.PersonalStartPageHandler;
import com.ellebex.toro.account.presentation.ui.StartPageHandler;
import com.ellebex.toro.account.presentation.ui.settings.SettingsHandler;
import com.ellebex.toro.common.presentation.ui.FooterContentHandler;

import de.braretix.onx.administration.presentation.client.ui.AdministrationHandler;
import de.braretix.onx.album.presentation.client.ui.AlbumOverviewHandler;
import de.braretix.onx.album.presentation.client.ui.AlbumsOverviewHandler;
import de.braretix.onx.album.presentation.client.ui.ImageOverviewHandler;
import de.braretix.onx.allentities.presentation.client.AllEntitiesHistoryHandler;
import de.braretix.onx.common.presentation.client.ClientFactory;
import de.braretix.onx.common.shared.util.HistoryToken;
import de.braretix.onx.common.shared.util.ValueOfMap;
import de.braretix.onx.container.presentation.client.MyEntityDraftsHandler;
import de.braretix.onx.container.presentation.client.ui.EntityEditHandler;
import de.braretix.onx.container.presentation.client.ui.EntityOverviewHandler;
import de.braretix.onx.container.presentation.client.ui.version.EntityVersionComparePageHandler;
import de.braretix.onx.conversation.presentation.client.NgConversationHandler;
import de.braretix.onx.document.presentation.client.ui.LegacyMDLDocumentHandler;
import de.braretix.onx.drive.presentation.client.RedirectOldJustDrivePreviewLinkHandler;
import de.braretix.onx.person.presentation.client.FriendsHandler;
import de.braretix.onx.person.presentation.client.ProfileDetailsHandler;
import de.braretix.onx.searchnew.presentation.client.SearchHandler;
import de.braretix.onx.survey.presentation.client.ui.SurveyCreateOrEditHandler;
import de.braretix.onx.survey.presentation.client.ui.SurveyDetailsHandler;
import de.braretix.onx.videolink.presentation.client.VideolinkHandler;
import de.braretix.onx.videolink.presentation.client.VideolinkListHandler;
import de.braretix.onx.wikieditor.presentation.client.WikiVersionsHandler;
import de.braretix.onx.workstream.presentation.client.ui.WorkstreamMessageHandler;

/**
 * Keys are history tokens and values are handlers; this subclass only supplies how a missing value
 * is produced from its key.
 */
final class HistoryHandlerForToken extends ValueOfMap<HistoryToken, HistoryItemHandler> {

  /**
   * Passed into every handler built here that needs client services; singleton handlers never see
   * it.
   */
  private final ClientFactory _clientFactory;

  HistoryHandlerForToken(final ClientFactory clientFactory) {
    this._clientFactory = clientFactory;
  }

  @Override
  protected HistoryItemHandler create(final HistoryToken token) {
    return token.accept(new HistoryToken.Visitor<HistoryItemHandler>() {
      @Override
      public HistoryItemHandler visitSettings(final HistoryToken historyToken) {
        // Singleton branch: repeated calls hand back the same object, so any state it holds is
        // shared by every use of this token kind.
        return SettingsHandler.INSTANCE;
      }

      @Override
      public HistoryItemHandler visitMyDraftEntities(final HistoryToken historyToken) {
        return MyEntityDraftsHandler.INSTANCE;
      }

      @Override
      public HistoryItemHandler visitHome(final HistoryToken historyToken) {
        return StartPageHandler.INSTANCE;
      }

      @Override
      public HistoryItemHandler visitWorkstreamItem(final HistoryToken historyToken) {
        // Factory-backed branch: each call to create builds a new handler, so per-page state does
        // not carry over between calls.
        return new WorkstreamMessageHandler(_clientFactory);
      }

      @Override
      public HistoryItemHandler visitWikiEditorVersions(final HistoryToken historyToken) {
        return new WikiVersionsHandler(_clientFactory);
      }

      @Override
      public HistoryItemHandler visitAllEntities(final HistoryToken historyToken) {
        // Built without the client factory, unlike the neighbouring branches, so it cannot reach
        // the services the factory provides.
        return new AllEntitiesHistoryHandler();
      }

      @Override
      public HistoryItemHandler visitEntity(final HistoryToken historyToken) {
        // The plain entity view and its edit view (visitConfigEntity) are separate handlers, each
        // built with the same factory.
        return new EntityOverviewHandler(_clientFactory);
      }

      @Override
      public HistoryItemHandler visitEntityVersionCompare(final HistoryToken historyToken) {
        return new EntityVersionComparePageHandler(_clientFactory);
      }

      @Override
      public HistoryItemHandler visitSurvey(final HistoryToken historyToken) {
        return new SurveyDetailsHandler(_clientFactory);
      }

      @Override
      public HistoryItemHandler visitConfigSurvey(final HistoryToken historyToken) {
        // The survey detail view and its edit view (visitSurvey) map to different handler classes.
        return new SurveyCreateOrEditHandler(_clientFactory);
      }

      @Override
      public HistoryItemHandler visitSearchText(final HistoryToken historyToken) {
        return new SearchHandler(_clientFactory);
      }

      @Override
      public HistoryItemHandler visitProfile(final HistoryToken historyToken) {
        return ProfileDetailsHandler.INSTANCE;
      }

      @Override
      public HistoryItemHandler visitStart(final HistoryToken historyToken) {
        // Home and start tokens lead to two different singletons, so they are not aliases of one
        // page.
        return PersonalStartPageHandler.INSTANCE;
      }

      @Override
      public HistoryItemHandler visitFriends(final HistoryToken historyToken) {
        return FriendsHandler.INSTANCE;
      }

      @Override
      public HistoryItemHandler visitInfo(final HistoryToken historyToken) {
        return FooterContentHandler.INSTANCE;
      }

      @Override
      public HistoryItemHandler visitConfigEntity(final HistoryToken historyToken) {
        return new EntityEditHandler(_clientFactory);
      }

      @Override
      public HistoryItemHandler visitMdlVideos(final HistoryToken historyToken) {
        return new VideolinkListHandler(_clientFactory);
      }

      @Override
      public HistoryItemHandler visitMdlVideoLink(final HistoryToken historyToken) {
        // The video list gets a fresh factory-backed handler, while a single video link reuses one
        // singleton.
        return VideolinkHandler.INSTANCE;
      }

      @Override
      public HistoryItemHandler visitMdlImage(final HistoryToken historyToken) {
        return ImageOverviewHandler.INSTANCE;
      }

      @Override
      public HistoryItemHandler visitMdlAlbum(final HistoryToken historyToken) {
        return new AlbumOverviewHandler(_clientFactory);
      }

      @Override
      public HistoryItemHandler visitMdlDocument(final HistoryToken historyToken) {
        // Like the all-entities branch, this one is constructed with no arguments.
        return new LegacyMDLDocumentHandler();
      }

      @Override
      public HistoryItemHandler visitAlbums(final HistoryToken historyToken) {
        return new AlbumsOverviewHandler(_clientFactory);
      }

      @Override
      public HistoryItemHandler visitModifyDefaultEntityDesign(final HistoryToken historyToken) {
        return AdministrationHandler.INSTANCE;
      }

      @Override
      public HistoryItemHandler visitChat(final HistoryToken historyToken) {
        return NgConversationHandler.INSTANCE;
      }

      @Override
      public HistoryItemHandler visitDrivePreview(final HistoryToken historyToken) {
        // Returned as a singleton like most parameterless branches, so each drive preview token
        // resolves to the same instance.
        return RedirectOldJustDrivePreviewLinkHandler.INSTANCE;
      }
    });
  }

}
