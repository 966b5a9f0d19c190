/*
 * Reads, inserts and deletes rows of push_target_app with named-parameter SQL. Reads group the
 * rows by person and rebuild each one as a PushTargetApp that carries a PushRegistrationId made
 * from the row's token and protocol. Inserts store the protocol and app as enum names, which the
 * read turns back with valueOf. Deletes match token, protocol and person together.
 */
package de.braretix.onx.push.business;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;

import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;

import de.braretix.onx.common.shared.model.PersonId;
import de.braretix.onx.push.shared.model.PushAppName;
import de.braretix.onx.push.shared.model.PushNotificationProtocol;
import de.braretix.onx.push.shared.model.PushRegistrationId;
import de.braretix.onx.push.shared.model.PushTargetApp;

/**
 * The persons' push registrations (push_target_app table); a registration is identified by its
 * token and protocol.
 */
@Service
@ParametersAreNonnullByDefault
public class PushNotificationReadWriteDataService {

  private final NamedParameterJdbcTemplate _jdbcTemplate;

  @Autowired
  public PushNotificationReadWriteDataService(final NamedParameterJdbcTemplate jdbcTemplate) {
    _jdbcTemplate = jdbcTemplate;
  }

  @Nonnull
  public ImmutableMultimap<PersonId, PushTargetApp> getPushTargetAppsByPersonIds(final ImmutableSet<PersonId> personIds) {
    final ImmutableListMultimap.Builder<PersonId, PushTargetApp> apps = ImmutableListMultimap.builder();
    // An empty set skips the query, which avoids an empty IN list, and yields an empty multimap.
    if (!personIds.isEmpty()) {
      // Spring expands the set of raw ids into one placeholder per id. The row handler adds each
      // row to the builder instead of returning a value.
      _jdbcTemplate.query("SELECT * FROM push_target_app WHERE person_id IN (:persons)",
          new MapSqlParameterSource("persons", personIds.stream().map(PersonId::getId).collect(ImmutableSet.toImmutableSet())),
          row -> {
            // valueOf throws IllegalArgumentException for text that is no enum name, which aborts
            // the whole read; app_name is handled the same way.
            final PushNotificationProtocol protocol = PushNotificationProtocol.valueOf(row.getString("protocol"));
            final String token = row.getString("token");
            // A list multimap keeps every app of a person in row order, so a person with two
            // devices maps to two entries.
            apps.put(new PersonId(row.getLong("person_id")), new PushTargetApp(new PushRegistrationId(token, protocol),
                PushAppName.valueOf(row.getString("app_name")), token, protocol));
          });
    }
    // Persons without rows are absent from the result, not mapped to empty lists.
    return apps.build();
  }

  public void insertPushTargetApp(final PushTargetApp app, final PersonId personId) {
    // create_at and modify_at take the database's time.
    _jdbcTemplate.update("INSERT INTO push_target_app (token, protocol, person_id, app_name, create_at, modify_at) "
        + "VALUES (:token, :protocol, :person, :app, now(), now())", new MapSqlParameterSource("token", app.getToken())
        .addValue("protocol", app.getProtocol().name()).addValue("person", personId.getId())
        .addValue("app", app.getAppName().name()));
  }

  public void removePushTargetApp(final PushRegistrationId id, final PersonId personId) {
    // Matching person_id too means a token stored under another person is left in place.
    _jdbcTemplate.update("DELETE FROM push_target_app WHERE token = :token AND protocol = :protocol AND person_id = :person",
        new MapSqlParameterSource("token", id.getToken()).addValue("protocol", id.getProtocol().name())
            .addValue("person", personId.getId()));
  }
}
