package de.braretix.onx.common.presentation.client;

import de.braretix.onx.common.shared.util.HistoryToken;
import de.braretix.onx.container.shared.model.EntityId;
import de.braretix.onx.drive.shared.model.DriveDocumentId;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The history tokens of the drive's document preview.
 */
@ParametersAreNonnullByDefault
public final class PreviewManager {

  /**
   * The token of the document's preview: the drive-preview token with the document id and, when
   * given, the id of the entity the document is shown in.
   */
  @Nonnull
  public static String getPreviewLinkForCurrentLocation(final DriveDocumentId documentId,
      @Nullable final EntityId entityId) {
    // Without an entity the token holds only the document id.
    if (entityId == null) {
      return ClientFactoryImpl.INSTANCE.historyManager()
          .createHistoryItem(HistoryToken.DRIVE_PREVIEW, documentId.getId());
    }
    // With an entity its id follows the document id as a second value, turned into a string.
    return ClientFactoryImpl.INSTANCE.historyManager()
        .createHistoryItem(HistoryToken.DRIVE_PREVIEW, documentId.getId(), String.valueOf(entityId.getId()));
  }

  private PreviewManager() {
  }
}
