package de.braretix.onx.migration.presentation.shared;

import com.google.gwt.user.client.rpc.RemoteService;

import de.braretix.onx.migration.presentation.shared.model.ImportFailedException;
import de.braretix.onx.migration.shared.model.ImportResult;

import org.gwtwidgets.server.spring.GWTRequestMapping;

/**
 * Imports from other systems (the directory of persons and user groups, entities), for the admin
 * pages. A failed import reaches the client as ImportFailedException.
 */
@GWTRequestMapping(ImportController.URL)
public interface ImportController extends RemoteService {

  /**
   * This is the request path the RPC service is mapped under. The client has to target the same
   * path.
   */
  String URL = "/import";

  /**
   * Each method has a twin of the same name in ImportControllerAsync, and GWT pairs them by name
   * and parameters. Change both together.
   */
  ImportResult importExternalPersons() throws ImportFailedException;

  ImportResult importExternalEntities() throws ImportFailedException;

  /**
   * These two return nothing, so the client learns only whether they succeeded.
   */
  void removeObsoleteEntities() throws ImportFailedException;

  void importExternalMemberships() throws ImportFailedException;

  ImportResult importExternalUserGroups() throws ImportFailedException;
}
