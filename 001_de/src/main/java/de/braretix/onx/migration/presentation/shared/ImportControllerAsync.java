/*
 * The GWT RPC client twin of ImportController. Each method has the same name but, instead of
 * returning a value, hands the result to an AsyncCallback, or hands it an ImportFailedException.
 * The void methods use AsyncCallback<Void>.
 */
package de.braretix.onx.migration.presentation.shared;

import com.google.gwt.user.client.rpc.AsyncCallback;

import de.braretix.onx.migration.shared.model.ImportResult;

/**
 * The GWT async twin of ImportController.
 */
public interface ImportControllerAsync {

  void importExternalPersons(AsyncCallback<ImportResult> callback);

  void importExternalEntities(AsyncCallback<ImportResult> callback);

  void removeObsoleteEntities(AsyncCallback<Void> callback);

  void importExternalMemberships(AsyncCallback<Void> callback);

  void importExternalUserGroups(AsyncCallback<ImportResult> callback);
}
