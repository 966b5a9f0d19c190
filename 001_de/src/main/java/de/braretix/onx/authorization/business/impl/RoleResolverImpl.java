package de.braretix.onx.authorization.business.impl;

import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

import de.braretix.onx.authorization.business.RoleResolver;
import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.common.shared.model.ProfileId;
import de.braretix.onx.container.shared.model.TenantId;
import de.braretix.onx.message.business.MessageService;
import de.braretix.onx.message.shared.model.ConversationId;

/**
 * Resolves the roles on the person table and the chats.
 */
@Component
@ParametersAreNonnullByDefault
public class RoleResolverImpl implements RoleResolver {

  private final NamedParameterJdbcTemplate _jdbcTemplate;
  private final MessageService _messageService;

  @Autowired
  public RoleResolverImpl(final NamedParameterJdbcTemplate jdbcTemplate, final MessageService messageService) {
    _jdbcTemplate = jdbcTemplate;
    _messageService = messageService;
  }

  @Override
  public Set<ProfileId> readableProfiles(final TenantId tenantId, final Set<ProfileId> profileIds) {
    if (profileIds.isEmpty()) {
      return Set.of();
    }
    return _jdbcTemplate.queryForList("SELECT id FROM person WHERE tenant_id = :tenant AND id IN (:ids) "
            + "AND status <> 'DELETED'",
        new MapSqlParameterSource("tenant", tenantId.getId())
            .addValue("ids", profileIds.stream().map(ProfileId::getId).collect(Collectors.toSet())), Long.class)
        .stream().map(ProfileId::new).collect(Collectors.toSet());
  }

  @Override
  public boolean isParticipant(final ConversationId conversationId, final PersonId personId) {
    return _messageService.isParticipant(conversationId, personId);
  }
}
