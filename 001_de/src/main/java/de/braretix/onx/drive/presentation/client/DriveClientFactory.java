package de.braretix.onx.drive.presentation.client;

import com.google.gwt.safehtml.shared.SafeHtml;

import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.container.shared.model.ItemId;
import de.braretix.onx.drive.shared.model.DriveDocumentId;
import de.braretix.onx.drive.shared.model.DriveShareId;
import de.braretix.onx.searchnew.shared.model.DriveDocumentSearchResultBadgeModel;

import java.util.function.IntConsumer;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Client-side drive helpers; several are asynchronous and answer through callbacks.
 */
@ParametersAreNonnullByDefault
public interface DriveClientFactory {
    @FunctionalInterface
    @ParametersAreNonnullByDefault
    interface StringCallback {
        void call(String translation);
    }

    /**
     * Asynchronous; the callback receives null if the key has no translation.
     */
    void translate(String i18nKey, StringCallback i18nCallback);

    @Nonnull
    String urlToShare(DriveShareId shareId);

    @Nonnull
    String urlToFolder(DriveDocumentId folderDocId);

    @Nonnull
    String urlToFile(DriveDocumentId fileDocId);

    /**
     * The basename is used unchanged as the URL prefix, so it must not end with a slash.
     */
    @Nonnull
    String urlToFile(DriveDocumentId fileDocId, final String basename);

    @Nonnull
    String urlToFolder(DriveDocumentId folderDocId, final String basename);

    /**
     * A null context gives the default folder URL or preview link.
     */
    @Nonnull
    String getHistoryToken(DriveDocumentId documentId,
            DriveDocumentSearchResultBadgeModel.DocumentType documentType, @Nullable ItemId context);

    /**
     * May return null when no icon is known for the type; a null mime type is allowed.
     */
    @CheckForNull
    String getIconUrlForMimeType(@Nullable String mimeType);

    /**
     * Gets the default icon used for folders in the user interface.
     *
     * @return {@link SafeHtml} that represents an icon for folders
     */
    @Nonnull
    SafeHtml getFolderIcon();

    /**
     * Gets the name of the drive share with the provided ID asynchronously.
     *
     * @param shareId    the share ID
     * @param nameCallback the callback when the share name was determined
     */
    void getShareName(final DriveShareId shareId, StringCallback nameCallback);

    /**
     * The callback receives the applied permission bits.
     */
    void grantShareAccess(final PersonId personId, final DriveShareId shareId, final String grantId, final IntConsumer appliedPermissionsCallback);

    void refreshFolder(String driveFolderId);
}
