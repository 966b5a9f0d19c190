package de.braretix.onx.common.shared.model.action;

/**
 * The actions that the code checks. The ADMIN_ ones are held by administrators only; the others
 * by every signed-in person, on their own profile.
 */
public enum StaticAction implements Action {
  ADMIN_PERSON_DELETE_WITHOUT_PASSWORD,
  ADMIN_SYSTEM_ADMINISTRATION,
  ADMIN_FLUSH_CACHE,
  ADMIN_RELOAD_CONFIG,
  ADMIN_CSV_EXPORT,
  ADMIN_SEARCH_REINDEX,
  ADMIN_IMPORT_EXTERNAL_PERSONS,
  ADMIN_VISIBILITY_REINDEX,
  ADMIN_SYNC_JABBER_CONTACTS,
  ADMIN_KAFKA_ADMIN,
  ADMIN_SEARCH_LTR_ADMIN,
  ADMIN_MIGRATE_NOTIFICATIONS,
  PERSON_ACTIVATE,
  PERSON_ADD_CONTACT,
  PERSON_BLOCK,
  PERSON_REMOVE_CONTACT,
  PERSON_REMOVE_INVITATION,
  PERSON_DELETE,
  PROFILE_MODIFY_ACCOUNT_SETTINGS,
  CONVERSATION_READ,
  CONNECT_USE;

  @Override
  public boolean isAdministrative() {
    return name().startsWith("ADMIN_");
  }
}
