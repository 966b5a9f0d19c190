/*
 * Client-side asynchronous mirror of the admin RPC contract, which GWT pairs with the synchronous
 * interface by method name. Each method keeps the same name and leading parameters and adds a
 * trailing AsyncCallback whose type argument is the boxed return type. The client calls these and
 * gets the outcome later through onSuccess or onFailure instead of through a return value.
 */
package com.ellebex.toro.admin.presentation.client;

import com.ellebex.toro.common.shared.model.ServiceException;
import com.google.common.collect.ImmutableSet;
import com.google.gwt.user.client.rpc.AsyncCallback;

import de.braretix.onx.common.shared.model.Type;
import de.braretix.onx.license.shared.model.LicenseInfo;
import de.braretix.onx.searchnew.shared.model.LearnToRankTriggerResult;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface AdminControllerAsync {

	/**
	 * Void methods report completion only, and onSuccess receives null because Void has no other
	 * value.
	 */
	void syncAllPermissions(AsyncCallback<Void> callback);

	void syncJustPeople(AsyncCallback<Void> callback);

	void syncJustDrive(AsyncCallback<Void> callback);

	void flushCache(AsyncCallback<Void> callback);

	void reloadOverrideLess(AsyncCallback<Void> callback) throws ServiceException;

	void reloadConfigFile(AsyncCallback<Void> callback);

	void syncAllJabberContacts(AsyncCallback<Void> callback);

	void adjustEntityStatus(AsyncCallback<Void> callback);

	/**
	 * The callback must stay last and is marked non-null. The two leading arguments must keep the
	 * order and types of the synchronous reindex, or GWT rejects the pair.
	 */
	void reindex(@Nullable ImmutableSet<? extends Type> searchTypes,
				 boolean reindexAppSpecificSearches,
				 @Nonnull AsyncCallback<Void> callback);

	void reindexChatMessages(@Nonnull AsyncCallback<Void> callback);
	
	void reindexDriveDocuments(@Nonnull AsyncCallback<Void> callback);

	void syncPersonData(@Nonnull AsyncCallback<Void> callback);

	void syncPrivacySettings(@Nonnull AsyncCallback<Void> callback);

	void syncRoles(AsyncCallback<Void> callback);

	void syncDocuments(AsyncCallback<Void> callback);

	void indexEntityAnchors(AsyncCallback<Void> callback);

	void syncEntityItems(AsyncCallback<Void> callback);

	void syncPeopleUserGroups(AsyncCallback<Void> callback);

	void syncWikiPermissions(AsyncCallback<Void> callback);

	void reindexWiki(AsyncCallback<Void> callback);
	void reindexWikiContainers(AsyncCallback<Void> callback);
	void reindexWikiChapters(AsyncCallback<Void> callback);
	void reindexWikiArticles(AsyncCallback<Void> callback);

	void reindexPeopleUserGroups(AsyncCallback<Void> callback);

	/**
	 * These three deliver a LearnToRankTriggerResult to onSuccess, matching the non-void returns
	 * of the synchronous methods.
	 */
	void searchLTRTrain(AsyncCallback<LearnToRankTriggerResult> callback);
	void searchLTRReset(AsyncCallback<LearnToRankTriggerResult> callback);
	void searchLTRUpdateUpcomingFeatures(AsyncCallback<LearnToRankTriggerResult> callback);
	
	/**
	 * LicenseInfo arrives through the callback, so it has to be serializable by GWT RPC to cross
	 * the wire.
	 */
	void getLicenseInfo(AsyncCallback<LicenseInfo> callback);

	void syncDrivePermissions(AsyncCallback<Void> callback);

	void syncToroPermissions(AsyncCallback<Void> callback);

	void syncChatPermissions(AsyncCallback<Void> callback);

	void republishAllTenants(AsyncCallback<Void> callback);

	void migrateWorkstreamImagesIntoDrive(AsyncCallback<Void> callback);
	
	void runDriveHistoryCompactionJob(AsyncCallback<Void> callback);

	void runMigrateNotificationJob(AsyncCallback<Void> callback);

	void syncConversationNodes(AsyncCallback<Void> callback);

}
