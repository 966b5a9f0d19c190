/*
 * Runs imports and removals from other systems on behalf of an admin. Each operation first checks
 * an action on the current user's authorization context. It then rejects the call when the
 * optional backing service bean is absent, and otherwise delegates to that service. An
 * ImportException from the service is logged with its stack trace and rethrown as an
 * ImportFailedException that carries only the message. The person import is the only operation
 * that uses localized messages, has a separate enabled check, and mails its statistics to the
 * caller.
 */
package de.braretix.onx.migration.presentation.server.impl;

import de.braretix.onx.authorization.business.AuthorizationCheckContextWithUserId;
import de.braretix.onx.authorization.business.SessionAuthorizationContextProvider;
import de.braretix.onx.common.business.I18nService;
import de.braretix.onx.common.shared.model.action.StaticAction;
import de.braretix.onx.mail.business.ImportResultMailService;
import de.braretix.onx.migration.business.EntityImportService;
import de.braretix.onx.migration.business.EntityRemovalService;
import de.braretix.onx.migration.business.ImportException;
import de.braretix.onx.migration.business.MembershipImportService;
import de.braretix.onx.migration.business.PersonImportService;
import de.braretix.onx.migration.business.UserGroupImportService;
import de.braretix.onx.migration.business.model.ImportStatistics;
import de.braretix.onx.migration.presentation.shared.ImportController;
import de.braretix.onx.migration.presentation.shared.model.ImportFailedException;
import de.braretix.onx.migration.shared.i18n.ImportMessages;
import de.braretix.onx.migration.shared.model.ImportResult;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Controller for imports from other systems.
 */
@Service
public class ImportControllerImpl implements ImportController {
    /**
     * A logger named IMPORTLOG rather than one named after this class, so logging configuration
     * can route every import failure to one place.
     */
    private final static Logger IMPORT_LOG = LoggerFactory.getLogger("IMPORTLOG");

    @Autowired
    private SessionAuthorizationContextProvider _authorizationContextProvider;

    /**
     * Optional beans: when no matching bean exists, the field stays null, and
     * checkServiceConfigured turns that into an ImportFailedException instead of a
     * NullPointerException.
     */
    @Autowired(required = false)
    @Qualifier("personImportService")
    private PersonImportService _personImportService;

    @Autowired(required = false)
    @Qualifier("entityImportService")
    private EntityImportService _entityImportService;

    @Autowired(required = false)
    @Qualifier("entityRemovalService")
    private EntityRemovalService _entityRemovalService;

    @Autowired(required = false)
    @Qualifier("membershipImportService")
    private MembershipImportService _membershipImportService;

    @Autowired
    private I18nService _i18nService;

    @Autowired
    private ImportResultMailService _mailService;

    @Autowired(required = false)
    private UserGroupImportService _userGroupImportService;

    @Override
    public ImportResult importExternalPersons() throws ImportFailedException {
        final AuthorizationCheckContextWithUserId auth = _authorizationContextProvider.getAuthorizationContextForCurrentUser();
        // Person import requires its own action, while every other operation here requires
        // ADMIN_SYSTEM_ADMINISTRATION.
        auth.check(StaticAction.ADMIN_IMPORT_EXTERNAL_PERSONS);
        // Messages use the caller's locale; the other operations pass fixed English text to
        // checkServiceConfigured.
        final ImportMessages translations = _i18nService.createProxy(ImportMessages.class, auth.getLocale());

        checkServiceConfigured(_personImportService, translations.personImportServiceNotConfigured());

        // A bean that exists but is disabled gets its own message, distinct from a missing bean.
        if (!_personImportService.isEnabled()) {
            throw new ImportFailedException(translations.personImportServiceNotEnabled());
        }

        try {
            final ImportStatistics statistics = _personImportService.importPersons();
            final ImportResult result = statistics.toImportResult();

            // The mail goes to the user who started the import, and it is sent only after
            // importPersons returns without an ImportException.
            _mailService.sendImportResult(auth.getUserId(), statistics);
            return result;

        } catch (final ImportException e) {
            // The full exception goes to the log, but the client receives only its message text.
            IMPORT_LOG.error("Import of persons failed", e);
            throw new ImportFailedException(e.getMessage());
        }
    }

    @Override
    public ImportResult importExternalEntities() throws ImportFailedException {
        _authorizationContextProvider.getAuthorizationContextForCurrentUser().check(StaticAction.ADMIN_SYSTEM_ADMINISTRATION);

        checkServiceConfigured(_entityImportService, "No entity import configured");

        try {
            final ImportStatistics statistics =_entityImportService.importEntities();


            // The entity import service may return no statistics, and in that case the client
            // receives a null result rather than an error.
            return statistics != null ? statistics.toImportResult() : null;
        } catch (final ImportException e) {
            IMPORT_LOG.error("Import of entites failed", e);
            throw new ImportFailedException(e.getMessage());
        }
    }

    /**
     * Returns nothing, so the caller learns of success only because no ImportFailedException was
     * thrown.
     */
    @Override
    public void removeObsoleteEntities() throws ImportFailedException {
        _authorizationContextProvider.getAuthorizationContextForCurrentUser().check(StaticAction.ADMIN_SYSTEM_ADMINISTRATION);

        checkServiceConfigured(_entityRemovalService, "No entity removal service configured");

        try {
            _entityRemovalService.removeEntities();

        } catch (final ImportException e) {
            IMPORT_LOG.error("Removal of obsolete entities failed", e);
            throw new ImportFailedException(e.getMessage());
        }
    }

    @Override
    public void importExternalMemberships() throws ImportFailedException {
        _authorizationContextProvider.getAuthorizationContextForCurrentUser().check(StaticAction.ADMIN_SYSTEM_ADMINISTRATION);

        checkServiceConfigured(_membershipImportService, "No membership import configured");

        try {
            _membershipImportService.importMemberships();

        } catch (final ImportException e) {
            IMPORT_LOG.error("Import of memberships failed", e);
            throw new ImportFailedException(e.getMessage());
        }
    }

    @Override
    public ImportResult importExternalUserGroups() throws ImportFailedException {
        _authorizationContextProvider.getAuthorizationContextForCurrentUser().check(StaticAction.ADMIN_SYSTEM_ADMINISTRATION);

        checkServiceConfigured(_userGroupImportService, "No user group import configured");

        try {
            final ImportStatistics statistics = _userGroupImportService.importUserGroups();

            return statistics.toImportResult();
        } catch (final ImportException e) {
            IMPORT_LOG.error("Import of user groups failed", e);
            throw new ImportFailedException(e.getMessage());
        }
    }

    /**
     * A shared guard for the optional beans. The message is passed in ready to show, which lets
     * the person import hand over already translated text.
     */
    private static void checkServiceConfigured(@Nullable final Object service, @Nonnull final String errorMessage) throws ImportFailedException {
        if (service == null) {
            throw new ImportFailedException(errorMessage);
        }
    }
}
