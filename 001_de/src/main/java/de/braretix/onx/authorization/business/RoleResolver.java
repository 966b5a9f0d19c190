package de.braretix.onx.authorization.business;

import java.util.Set;

import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.common.shared.model.ProfileId;
import de.braretix.onx.container.shared.model.TenantId;
import de.braretix.onx.message.shared.model.ConversationId;

/**
 * The data behind the roles that the authorization contexts check.
 */
public interface RoleResolver {

  /** Those of the profiles that a person of the tenant may read: the tenant's existing ones. */
  Set<ProfileId> readableProfiles(TenantId tenantId, Set<ProfileId> profileIds);

  /** Whether the person takes part in the chat, directly or through one of its user groups. */
  boolean isParticipant(ConversationId conversationId, PersonId personId);
}
