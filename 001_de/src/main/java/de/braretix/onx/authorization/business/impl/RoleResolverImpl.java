/*
 * Answers the role questions from the person and message services. Profile readability is decided
 * by loading the persons behind the profile ids in one batch, and chat participation is passed
 * unchanged to the message service.
 */
package de.braretix.onx.authorization.business.impl;

import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import com.google.common.collect.ImmutableSet;

import de.braretix.onx.authorization.business.RoleResolver;
import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.common.shared.model.ProfileId;
import de.braretix.onx.container.shared.model.TenantId;
import de.braretix.onx.message.business.MessageService;
import de.braretix.onx.message.shared.model.ConversationId;
import de.braretix.onx.person.business.PersonService;

/**
 * Resolves the roles on the persons and the chats.
 */
@Component
@ParametersAreNonnullByDefault
public class RoleResolverImpl implements RoleResolver {

  private final PersonService _personService;
  private final MessageService _messageService;

  @Autowired
  public RoleResolverImpl(final PersonService personService, final MessageService messageService) {
    _personService = personService;
    _messageService = messageService;
  }

  @Override
  public Set<ProfileId> readableProfiles(final TenantId tenantId, final Set<ProfileId> profileIds) {
    // Profile ids are mapped to person ids for the batch lookup, and the persons found are mapped
    // back. Ids with no person, persons of another tenant and deleted persons drop out, so three
    // ids, of which one belongs to a foreign tenant and one is unknown, yield a set of one.
    return _personService.getPersonsByIds(profileIds.stream().map(ProfileId::asPersonId)
            .collect(ImmutableSet.toImmutableSet())).values().stream()
        .filter(person -> person.getTenantId().equals(tenantId) && !person.isDeleted())
        .map(person -> person.getId().asProfileId())
        .collect(Collectors.toSet());
  }

  @Override
  public boolean isParticipant(final ConversationId conversationId, final PersonId personId) {
    return _messageService.isParticipant(conversationId, personId);
  }
}
