/*
 * Implements the admin RPC endpoints as a Spring service bean. Each call resolves the current
 * user's authorization context, checks one admin action on it, then hands the work to an injected
 * service. Most operations delegate to the super-admin service, while image migration,
 * notification migration, entity-status adjustment, license lookup and the XMPP half of
 * conversation sync go to their own services. The bean holds no state besides the injected
 * collaborators, so calls do not depend on one another's order.
 */
package com.ellebex.toro.admin.presentation.server;

import com.ellebex.toro.admin.presentation.client.AdminController;
import com.ellebex.toro.common.shared.model.ServiceException;
import com.google.common.collect.ImmutableSet;

import de.braretix.onx.admin.SuperAdminService;
import de.braretix.onx.authorization.business.AuthorizationContext;
import de.braretix.onx.authorization.business.SessionAuthorizationContextProvider;
import de.braretix.onx.chat.integration.admin.XmppService;
import de.braretix.onx.common.shared.model.Type;
import de.braretix.onx.common.shared.model.action.StaticAction;
import de.braretix.onx.license.business.LicenseService;
import de.braretix.onx.license.shared.model.LicenseInfo;
import de.braretix.onx.migration.image.WorkstreamImageMigrationService;
import de.braretix.onx.notifications.business.NotificationMigrationService;
import de.braretix.onx.process.business.ProcessAdministrationService;
import de.braretix.onx.searchnew.shared.model.LearnToRankTriggerResult;

import org.springframework.stereotype.Service;

@Service
public class AdminControllerImpl implements AdminController {
	/**
	 * Source of the per-request authorization context. It is read through authCtx() on every call
	 * instead of being resolved once, because this bean is shared by all sessions.
	 */
	private final SessionAuthorizationContextProvider _authorizationContextProvider;
	private final ProcessAdministrationService _processAdministrationService;
	private final WorkstreamImageMigrationService _workstreamImageMigrationService;
	private final NotificationMigrationService _notificationMigrationService;
	private final SuperAdminService _superAdminService;
	private final LicenseService _licenseService;
	private final XmppService _xmppService;

	/**
	 * Constructor injection fills every collaborator once, and because the fields are final the
	 * wiring cannot change after construction.
	 */
	public AdminControllerImpl(final SessionAuthorizationContextProvider authorizationContextProvider,
							   final ProcessAdministrationService processAdministrationService,
							   final WorkstreamImageMigrationService workstreamImageMigrationService,
							   final NotificationMigrationService notificationMigrationService,
							   final SuperAdminService superAdminService,
							   final LicenseService licenseService,
							   final XmppService xmppService) {
		super();
		this._authorizationContextProvider = authorizationContextProvider;
		_processAdministrationService = processAdministrationService;
		_workstreamImageMigrationService = workstreamImageMigrationService;
		_notificationMigrationService = notificationMigrationService;
		_superAdminService = superAdminService;
		_licenseService = licenseService;
		_xmppService = xmppService;
	}

	@Override
	public void syncAllPermissions() throws ServiceException {
		// The action check comes first, so the sync is reached only after the check has returned;
		// the methods below follow the same check-then-delegate order.
		authCtx().check(StaticAction.ADMIN_KAFKA_ADMIN);
		_superAdminService.syncAllPermissions();
	}

	@Override
	public void syncJustPeople() throws ServiceException {
		authCtx().check(StaticAction.ADMIN_KAFKA_ADMIN);
		_superAdminService.syncJustPeople();
	}

	@Override
	public void syncJustDrive() throws ServiceException {
		authCtx().check(StaticAction.ADMIN_KAFKA_ADMIN);
		_superAdminService.syncJustDrive();
	}

	@Override
	public void flushCache() {
		// flushCache and reloadOverrideLess share the ADMIN_FLUSH_CACHE action, so granting one
		// grants the other.
		authCtx().check(StaticAction.ADMIN_FLUSH_CACHE);
		_superAdminService.flushCache();
	}

	@Override
	public void reloadOverrideLess() throws ServiceException {
		authCtx().check(StaticAction.ADMIN_FLUSH_CACHE);
		_superAdminService.reloadOverrideLess();
	}

	@Override
	public void reloadConfigFile() {
		authCtx().check(StaticAction.ADMIN_RELOAD_CONFIG);
		_superAdminService.reloadConfigFile();
	}

	@Override
	public void syncAllJabberContacts() {
		authCtx().check(StaticAction.ADMIN_SYNC_JABBER_CONTACTS);
		// Jabber contact sync has a dedicated action instead of the Kafka-admin action shared by
		// the other sync operations.
		_superAdminService.syncAllJabberContacts();
	}

	/**
	 * Looked up anew on each invocation, so every check applies to whoever issued the current
	 * request.
	 */
	private AuthorizationContext authCtx() {
		return _authorizationContextProvider.getAuthorizationContextForCurrentUser();
	}

	@Override
	public void adjustEntityStatus() {
		// No action check is done here; the caller's context is handed to the process service as
		// an argument instead.
		_processAdministrationService.adjustEntityStatus(authCtx());
	}

	@Override
	public void reindex(final ImmutableSet<? extends Type> searchTypes, final boolean reindexAppSpecificSearches) {
		authCtx().check(StaticAction.ADMIN_SEARCH_REINDEX);
		// searchTypes may be null per the interface annotation and is forwarded as is, together
		// with the flag for app-specific searches.
		_superAdminService.reindex(searchTypes, reindexAppSpecificSearches);
	}

	@Override
	public void reindexChatMessages() {
		authCtx().check(StaticAction.ADMIN_SEARCH_REINDEX);
		// Chat and drive reindexing reuse the general ADMIN_SEARCH_REINDEX action, as do the wiki
		// and people-group reindexes below.
		_superAdminService.reindexChatMessages();
	}
	
	@Override
	public void reindexDriveDocuments() {
		authCtx().check(StaticAction.ADMIN_SEARCH_REINDEX);
		_superAdminService.reindexDriveDocuments();
	}

	@Override
	public void syncPersonData() {
		authCtx().check(StaticAction.ADMIN_KAFKA_ADMIN);
		_superAdminService.syncPersonData();
	}

	@Override
	public void syncPrivacySettings() {
		authCtx().check(StaticAction.ADMIN_KAFKA_ADMIN);
		_superAdminService.syncPrivacySettings();
	}

	@Override
	public void syncRoles() {
		authCtx().check(StaticAction.ADMIN_KAFKA_ADMIN);
		_superAdminService.syncRoles();
	}

	@Override
	public void syncDrivePermissions() {
		authCtx().check(StaticAction.ADMIN_KAFKA_ADMIN);
		_superAdminService.syncDrivePermissions();
	}

	@Override
	public void syncPeopleUserGroups() throws ServiceException {
		authCtx().check(StaticAction.ADMIN_KAFKA_ADMIN);
		// Delegates to syncPeoplePermissions on the super-admin service, whose name differs from
		// this endpoint's.
		_superAdminService.syncPeoplePermissions();
	}


	@Override
	public void syncWikiPermissions() throws ServiceException {
		authCtx().check(StaticAction.ADMIN_KAFKA_ADMIN);
		_superAdminService.syncWikiPermissions();
	}

	@Override
	public void reindexWiki() throws ServiceException {
		authCtx().check(StaticAction.ADMIN_SEARCH_REINDEX);
		_superAdminService.reindexWiki();
	}

	@Override
	public void reindexWikiContainers() throws ServiceException {
		authCtx().check(StaticAction.ADMIN_SEARCH_REINDEX);
		_superAdminService.reindexWikiContainers();
	}

	@Override
	public void reindexWikiChapters() throws ServiceException {
		authCtx().check(StaticAction.ADMIN_SEARCH_REINDEX);
		_superAdminService.reindexWikiChapters();
	}

	@Override
	public void reindexWikiArticles() throws ServiceException {
		authCtx().check(StaticAction.ADMIN_SEARCH_REINDEX);
		_superAdminService.reindexWikiArticles();
	}

	@Override
	public void syncToroPermissions() {
		authCtx().check(StaticAction.ADMIN_KAFKA_ADMIN);
		_superAdminService.syncToroPermissions();
	}

	@Override
	public void syncChatPermissions() throws ServiceException {
		authCtx().check(StaticAction.ADMIN_KAFKA_ADMIN);
		_superAdminService.syncChatPermissions();
	}

	@Override
	public void republishAllTenants() {
		authCtx().check(StaticAction.ADMIN_KAFKA_ADMIN);
		// The delegate republishes person tenants, although the endpoint name says all tenants.
		_superAdminService.republishAllPersonTenants();
	}

	@Override
	@Deprecated
	public void migrateWorkstreamImagesIntoDrive() {
		authCtx().check(StaticAction.ADMIN_KAFKA_ADMIN);
		_workstreamImageMigrationService.migrate();
	}

	@Override
	public void runDriveHistoryCompactionJob() {
		// Guarded by the system-administration action rather than the Kafka-admin action used by
		// the sync operations.
		authCtx().check(StaticAction.ADMIN_SYSTEM_ADMINISTRATION);
		_superAdminService.runDriveHistoryCompactionJob();
	}

	@Override
	public void reindexPeopleUserGroups() throws ServiceException {
		authCtx().check(StaticAction.ADMIN_SEARCH_REINDEX);
		_superAdminService.reindexPeopleUserGroups();
	}

	@Override
	public void syncDocuments() {
		authCtx().check(StaticAction.ADMIN_KAFKA_ADMIN);
		_superAdminService.syncDocuments();
	}

	@Override
	public void indexEntityAnchors() {
		authCtx().check(StaticAction.ADMIN_KAFKA_ADMIN);
		_superAdminService.indexEntityAnchors();
	}

	@Override
	public void syncEntityItems() {
		authCtx().check(StaticAction.ADMIN_KAFKA_ADMIN);
		_superAdminService.syncEntityItems();
	}

	@Override
    public LearnToRankTriggerResult searchLTRTrain() throws ServiceException {
	    // The three learn-to-rank endpoints share ADMIN_SEARCH_LTR_ADMIN and return the delegate's
	    // result to the client unchanged.
	    authCtx().check(StaticAction.ADMIN_SEARCH_LTR_ADMIN);
	    return _superAdminService.searchLTRTrain();
    }

    @Override
    public LearnToRankTriggerResult searchLTRReset() throws ServiceException {
		authCtx().check(StaticAction.ADMIN_SEARCH_LTR_ADMIN);
	    return _superAdminService.searchLTRReset();
    }

    @Override
    public LearnToRankTriggerResult searchLTRUpdateUpcomingFeatures() throws ServiceException {
		authCtx().check(StaticAction.ADMIN_SEARCH_LTR_ADMIN);
	    return _superAdminService.searchLTRUpdateUpcomingFeatures();
    }
	
	@Override
    public LicenseInfo getLicenseInfo() throws ServiceException {
	    // License details are gated by ADMIN_IMPORT_EXTERNAL_PERSONS, so only holders of that
	    // action can read them.
	    authCtx().check(StaticAction.ADMIN_IMPORT_EXTERNAL_PERSONS);
	    return _licenseService.getLicenseInfo();
    }

	@Override
	@Deprecated
	public void runMigrateNotificationJob() {
		authCtx().check(StaticAction.ADMIN_MIGRATE_NOTIFICATIONS);
		// Uses its own ADMIN_MIGRATE_NOTIFICATIONS action and starts the migration through the
		// notification migration service.
		_notificationMigrationService.startMigrate();
	}

	@Override
	public void syncConversationNodes() {
		authCtx().check(StaticAction.ADMIN_KAFKA_ADMIN);
		// Conversation nodes are cleared and resynced in two steps under a single Kafka-admin
		// check: the XMPP service runs first and the super-admin service second. If the first call
		// throws, the second does not run.
		_xmppService.clearAndSyncConversationNodes();
		_superAdminService.clearAndSyncConversationNodes();
	}
}
