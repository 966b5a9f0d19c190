/*
 * Names each kind of client history token by the id string that starts a token, and maps an id
 * back to its kind. fromTokenId scans all constants for an exact id match, and accept hands a
 * constant to the one Visitor method made for it, so a visitor handles every kind with a typed
 * result. Adding a kind needs a constant, a Visitor method and a case in accept together; a
 * constant without a case reaches the default branch and throws.
 */
package de.braretix.onx.common.shared.util;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The kinds of the client's history tokens; a token reads {@code <tokenId>/<param>/<param>…}.
 */
@ParametersAreNonnullByDefault
public enum HistoryToken {
  /**
   * Ids must stay distinct, because fromTokenId returns the first constant in declaration order
   * whose id matches.
   */
  SETTINGS("settings"),
  /**
   * The id need not match the constant name: tokens are matched by "drafts", never by name().
   */
  MY_DRAFT_ENTITIES("drafts"),
  HOME("home"),
  WORKSTREAM_ITEM("workstreamItem"),
  WIKI_EDITOR_VERSIONS("wikiVersions"),
  ALL_ENTITIES("allEntities"),
  ENTITY("entity"),
  ENTITY_VERSION_COMPARE("entityVersionCompare"),
  SURVEY("survey"),
  CONFIG_SURVEY("configSurvey"),
  SEARCH_TEXT("search"),
  PROFILE("profile"),
  START("start"),
  FRIENDS("friends"),
  INFO("info"),
  CONFIG_ENTITY("configEntity"),
  MDL_VIDEOS("videos"),
  /**
   * Matching is exact, so "video" here and "videos" above never match each other.
   */
  MDL_VIDEO_LINK("video"),
  MDL_IMAGE("image"),
  MDL_ALBUM("album"),
  MDL_DOCUMENT("document"),
  ALBUMS("albums"),
  MODIFY_DEFAULT_ENTITY_DESIGN("defaultDesign"),
  CHAT("chat"),
  DRIVE_PREVIEW("preview");

  /**
   * One method for each kind of token.
   */
  public interface Visitor<R> {
    /**
     * Each method receives the constant itself, so one implementation can serve several kinds.
     */
    R visitSettings(HistoryToken token);

    R visitMyDraftEntities(HistoryToken token);

    R visitHome(HistoryToken token);

    R visitWorkstreamItem(HistoryToken token);

    R visitWikiEditorVersions(HistoryToken token);

    R visitAllEntities(HistoryToken token);

    R visitEntity(HistoryToken token);

    R visitEntityVersionCompare(HistoryToken token);

    R visitSurvey(HistoryToken token);

    R visitConfigSurvey(HistoryToken token);

    R visitSearchText(HistoryToken token);

    R visitProfile(HistoryToken token);

    R visitStart(HistoryToken token);

    R visitFriends(HistoryToken token);

    R visitInfo(HistoryToken token);

    R visitConfigEntity(HistoryToken token);

    R visitMdlVideos(HistoryToken token);

    R visitMdlVideoLink(HistoryToken token);

    R visitMdlImage(HistoryToken token);

    R visitMdlAlbum(HistoryToken token);

    R visitMdlDocument(HistoryToken token);

    R visitAlbums(HistoryToken token);

    R visitModifyDefaultEntityDesign(HistoryToken token);

    R visitChat(HistoryToken token);

    R visitDrivePreview(HistoryToken token);
  }

  private final String _tokenId;

  HistoryToken(final String tokenId) {
    _tokenId = tokenId;
  }

  @Nonnull
  public String getTokenId() {
    return _tokenId;
  }

  /** The kind with the given token id, or null for an unknown one. */
  @CheckForNull
  public static HistoryToken fromTokenId(final String tokenId) {
    // Linear scan over the 25 constants with case-sensitive equals; for example "Home" finds
    // nothing, and a null id never equals any id.
    for (HistoryToken token : values()) {
      if (token._tokenId.equals(tokenId)) {
        return token;
      }
    }
    // Unknown and null ids end here, so callers must handle null.
    return null;
  }

  public <R> R accept(final Visitor<R> visitor) {
    // Example: HOME.accept(v) returns whatever v.visitHome(HOME) returns.
    switch (this) {
      case SETTINGS:
        return visitor.visitSettings(this);
      case MY_DRAFT_ENTITIES:
        return visitor.visitMyDraftEntities(this);
      case HOME:
        return visitor.visitHome(this);
      case WORKSTREAM_ITEM:
        return visitor.visitWorkstreamItem(this);
      case WIKI_EDITOR_VERSIONS:
        return visitor.visitWikiEditorVersions(this);
      case ALL_ENTITIES:
        return visitor.visitAllEntities(this);
      case ENTITY:
        return visitor.visitEntity(this);
      case ENTITY_VERSION_COMPARE:
        return visitor.visitEntityVersionCompare(this);
      case SURVEY:
        return visitor.visitSurvey(this);
      case CONFIG_SURVEY:
        return visitor.visitConfigSurvey(this);
      case SEARCH_TEXT:
        return visitor.visitSearchText(this);
      case PROFILE:
        return visitor.visitProfile(this);
      case START:
        return visitor.visitStart(this);
      case FRIENDS:
        return visitor.visitFriends(this);
      case INFO:
        return visitor.visitInfo(this);
      case CONFIG_ENTITY:
        return visitor.visitConfigEntity(this);
      case MDL_VIDEOS:
        return visitor.visitMdlVideos(this);
      case MDL_VIDEO_LINK:
        return visitor.visitMdlVideoLink(this);
      case MDL_IMAGE:
        return visitor.visitMdlImage(this);
      case MDL_ALBUM:
        return visitor.visitMdlAlbum(this);
      case MDL_DOCUMENT:
        return visitor.visitMdlDocument(this);
      case ALBUMS:
        return visitor.visitAlbums(this);
      case MODIFY_DEFAULT_ENTITY_DESIGN:
        return visitor.visitModifyDefaultEntityDesign(this);
      case CHAT:
        return visitor.visitChat(this);
      case DRIVE_PREVIEW:
        return visitor.visitDrivePreview(this);
      // Reached only by a constant that has no case above; the exception message is that
      // constant's name.
      default:
        throw new IllegalStateException(name());
    }
  }
}
