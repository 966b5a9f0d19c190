/*
 * Declares the server-side GWT RPC contract for admin maintenance operations. A browser client
 * reaches these through the generated async proxy, and the server implementation checks a
 * per-operation action on the caller's authorization context before delegating. Almost every
 * operation returns nothing and only triggers work; the learn-to-rank calls and the license lookup
 * are the ones that carry a result back.
 */
package com.ellebex.toro.admin.presentation.client;

import com.ellebex.toro.common.shared.model.ServiceException;
import com.google.common.collect.ImmutableSet;
import com.google.gwt.user.client.rpc.RemoteService;

import de.braretix.onx.common.shared.model.Type;
import de.braretix.onx.license.shared.model.LicenseInfo;
import de.braretix.onx.searchnew.shared.model.LearnToRankTriggerResult;

import javax.annotation.Nullable;

import org.gwtwidgets.server.spring.GWTRequestMapping;

/**
 * Binds this RPC service to the path held in URL, so the client proxy and the server mapping share
 * one constant.
 */
@GWTRequestMapping(AdminController.URL)
public interface AdminController extends RemoteService {

	String URL = "/admin";

	void syncAllPermissions() throws ServiceException;

	void syncJustPeople() throws ServiceException;

	void syncJustDrive() throws ServiceException;

	void flushCache() throws ServiceException;

	void reloadOverrideLess() throws ServiceException;

	void reloadConfigFile() throws ServiceException;

	void syncAllJabberContacts() throws ServiceException;

	void adjustEntityStatus() throws ServiceException;

	/**
	 * A null searchTypes is allowed by the annotation and is passed through unchanged by the
	 * implementation, so what null selects is decided further down.
	 */
	void reindex(@Nullable ImmutableSet<? extends Type> searchTypes, boolean reindexAppSpecificSearches) throws ServiceException;

	void reindexChatMessages() throws ServiceException;
	
	void reindexDriveDocuments() throws ServiceException;

	void syncPersonData() throws ServiceException;
	
	void reindexPeopleUserGroups() throws ServiceException;

	void syncPrivacySettings() throws ServiceException;

	void syncRoles() throws ServiceException;

	void syncDocuments() throws ServiceException;

	void indexEntityAnchors() throws ServiceException;

	void syncEntityItems() throws ServiceException;

	void syncPeopleUserGroups() throws ServiceException;

	void syncWikiPermissions() throws ServiceException;

	void reindexWiki() throws ServiceException;
	void reindexWikiContainers() throws ServiceException;
	void reindexWikiChapters() throws ServiceException;
	void reindexWikiArticles() throws ServiceException;

    LearnToRankTriggerResult searchLTRTrain() throws ServiceException;
    LearnToRankTriggerResult searchLTRReset() throws ServiceException;
    LearnToRankTriggerResult searchLTRUpdateUpcomingFeatures() throws ServiceException;
	
    LicenseInfo getLicenseInfo() throws ServiceException;
    
    /**
     * The operations from here down declare no ServiceException, unlike most of those above, so
     * that checked exception is not part of their contract.
     */
    void syncDrivePermissions();

	void syncToroPermissions();

	void syncChatPermissions();

	void republishAllTenants();

	void migrateWorkstreamImagesIntoDrive();
	
	void runDriveHistoryCompactionJob();

	void runMigrateNotificationJob();

	void syncConversationNodes();
}
