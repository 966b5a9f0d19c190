/*
 * Client-side helper for drive features. It builds URLs and history tokens for shares, files and
 * folders. It also forwards translation, icon, share-name, access-grant and folder-refresh
 * requests to JavaScript services on the page's window App object. URL builders prefix a base
 * path, which is /drive by default or an entity page token when a document is opened inside an
 * entity. The asynchronous JSNI bridges pass results to the given callbacks once the JavaScript
 * promises settle. The locale used for translations comes from the client factory passed in at
 * construction.
 */
package de.braretix.onx.drive.presentation.client;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.safehtml.client.SafeHtmlTemplates;
import com.google.gwt.safehtml.shared.SafeHtml;

import de.braretix.onx.common.presentation.client.ClientFactory;
import de.braretix.onx.common.presentation.client.PreviewManager;
import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.container.presentation.client.ui.EntityOverviewHandler;
import de.braretix.onx.container.shared.model.DefaultItemIdVisitor;
import de.braretix.onx.container.shared.model.EntityId;
import de.braretix.onx.container.shared.model.ItemId;
import de.braretix.onx.container.shared.model.StaticEntityTab;
import de.braretix.onx.drive.shared.model.DriveDocumentId;
import de.braretix.onx.drive.shared.model.DriveShareId;
import de.braretix.onx.searchnew.shared.model.DriveDocumentSearchResultBadgeModel;

import java.util.function.IntConsumer;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class DriveClientFactoryImpl implements DriveClientFactory {

	/**
	 * Base path used when no entity context supplies one; for example, a folder whose id is 42
	 * maps to /drive/folder/42.
	 */
	private final static String DEFAULT_BASENAME = "/drive";

	/**
	 * GWT generates the implementation of this template interface, and the folder icon markup is a
	 * fixed string.
	 */
	interface DriveTemplates extends SafeHtmlTemplates {
		@Template("<i class=\"app-drive-color fa fa-lg fa-folder\"></i>")
		@Nonnull
		SafeHtml folderIcon();
	}

	private static final DriveTemplates TEMPLATES = GWT
			.create(DriveTemplates.class);

	private final ClientFactory _clientFactory;

	public DriveClientFactoryImpl(ClientFactory clientFactory) {
		_clientFactory = clientFactory;
	}

	@Override
	public void translate(final String i18nKey, final StringCallback i18nCallback) {
		// The current locale is read on every call, so a locale change affects all later
		// translations.
		translateNative(i18nKey, _clientFactory.getCurrentLocale(), i18nCallback);
	}

	@Override
	public String urlToShare(DriveShareId shareId) {
		// Shares use asString() while files and folders use getId(); for example, a share whose
		// string form is s1 maps to /drive/share/s1.
		return DEFAULT_BASENAME + "/share/" + shareId.asString();
	}

	@Override
	public String urlToFile(final DriveDocumentId fileDocId) {
		return urlToFile(fileDocId, DEFAULT_BASENAME);
	}

	@Override
	public String urlToFile(final DriveDocumentId fileDocId,
			final String basename) {
		// basename is prepended as given with no slash handling, so a trailing slash on it would
		// produce a double slash.
		return basename + "/file/" + fileDocId.getId();
	}

	@Override
	public String urlToFolder(final DriveDocumentId folderDocId) {
		return urlToFolder(folderDocId, DEFAULT_BASENAME);
	}

	@Override
	public String urlToFolder(final DriveDocumentId folderDocId,
			final String basename) {
		return basename + "/folder/" + folderDocId.getId();
	}

	@Nonnull
	private String getDefaultHistoryToken(DriveDocumentId documentId,
			DriveDocumentSearchResultBadgeModel.DocumentType documentType) {
		// Folders open the drive folder view, while every other document type gets a preview link
		// for the current location with no entity context.
		if (documentType == DriveDocumentSearchResultBadgeModel.DocumentType.FOLDER) {
			return urlToFolder(documentId);
		}
		return PreviewManager.getPreviewLinkForCurrentLocation(documentId, null);
	}

	@Override
	public String getHistoryToken(final DriveDocumentId documentId,
			final DriveDocumentSearchResultBadgeModel.DocumentType documentType,
			final ItemId context) {
			// Without a context, the plain drive links are used.
			if (context == null) {
				return getDefaultHistoryToken(documentId, documentType);
			}

			// The visitor chooses the link by context type: only an entity id changes the result,
			// and every other item id falls back to the default links.
			return context.accept(new DefaultItemIdVisitor<String>() {
				@Override
				public String visitDefault(final ItemId item) {
					return getDefaultHistoryToken(documentId, documentType);
				}
				@Override
				public String visit(final EntityId entityId) {
					if (documentType == DriveDocumentSearchResultBadgeModel.DocumentType.FOLDER) {
						// Inside an entity, the entity's documents-tab token replaces /drive as
						// the base path, so the folder opens within that entity's page.
						return urlToFolder(documentId,
								EntityOverviewHandler.token(entityId, StaticEntityTab.DOCUMENTS));
					} else {
						// Files are previewed with the entity passed along as context.
						return PreviewManager.getPreviewLinkForCurrentLocation(documentId,
								entityId);
					}
				}
			});
	}

	@Override
	public String getIconUrlForMimeType(final @Nullable String mimeType) {
		// A null mime type reaches JavaScript as an empty string; the converter service decides
		// the URL and may return null.
		return nativeGetIconUrlForMimeType(Strings.nullToEmpty(mimeType));
	}

	/**
	 * Loads the bundle named locale- followed by the language, then looks up the key. The callback
	 * receives null when the key is missing or its value is falsy, for example an empty string. If
	 * the bundle lookup fails, the callback is not invoked, and the translation arrives only
	 * through the callback.
	 */
	@Nonnull
	private static native String translateNative(final String i18nKey,
			final String language, final StringCallback i18nCallback) /*-{
		$wnd.App.localeService.getLocalizedText("locale-" + language).then(function(i18n) {
			var translation = i18n[i18nKey];
			i18nCallback.@de.braretix.onx.drive.presentation.client.DriveClientFactory.StringCallback::call(Ljava/lang/String;)(translation || null);
		});
	}-*/;

	/**
	 * Delegates directly to the JavaScript converter service, which decides the icon URL.
	 */
	@CheckForNull
	private static native String nativeGetIconUrlForMimeType(final String mimeType) /*-{
		return $wnd.App.converterService.getIconUrlForMimeType(mimeType);
	}-*/;

	@Override
	public SafeHtml getFolderIcon() {
		// TEMPLATES is static, so every factory shares the same generated template instance.
		return TEMPLATES.folderIcon();
	}

	@Override
	public void getShareName(final DriveShareId shareId, StringCallback nameCallback) {
		// The share id is passed to JavaScript in its string form.
		nativeGetShareName(shareId.asString(), nameCallback);
	}

	/**
	 * An empty or missing name reaches the callback as null. If the lookup promise rejects, the
	 * callback is not called.
	 */
	private static native void nativeGetShareName(final String shareId, StringCallback nameCallback) /*-{
		$wnd.App.driveShareService.getShareName(shareId).then(function(name) { nameCallback.@de.braretix.onx.drive.presentation.client.DriveClientFactory.StringCallback::call(Ljava/lang/String;)(name || null);});
	}-*/;

	@Override
	public void grantShareAccess(final PersonId personId,
			final DriveShareId shareId, final String grantId,
			final IntConsumer appliedPermissionsCallback) {
		// The person id is passed as a double, which is the form a JavaScript number takes.
		grantShareAccess(personId.getId(), shareId.asString(), grantId, appliedPermissionsCallback);
	}

	/**
	 * The callback receives one int once the promise settles: on success, the permissions the
	 * service applied; on rejection, 0. Callers therefore cannot distinguish a failed grant from
	 * one that applied no permissions.
	 */
	private native void grantShareAccess(final double personId,
			final String shareId, final String grantId, final IntConsumer appliedPermissionsCallback) /*-{
		return $wnd.App.driveShareService.grantShareAccess(personId, shareId, grantId).then(function(appliedPermissions) {
			appliedPermissionsCallback.@java.util.function.IntConsumer::accept(I)(appliedPermissions);
		}, function() {
					appliedPermissionsCallback.@java.util.function.IntConsumer::accept(I)(0);
		});
	}-*/;

	/**
	 * Whatever the JavaScript refresh returns is discarded on the Java side.
	 */
	private native void nativeRefreshFolder(String folderId) /*-{
		return $wnd.App.driveService.refreshFolder(folderId);
	}-*/;

	@Override
	public void refreshFolder(final String folderId) {
		// The folder id is a plain string here, not a DriveDocumentId, and it goes to the
		// JavaScript drive service unchanged.
		nativeRefreshFolder(folderId);
	}

}
