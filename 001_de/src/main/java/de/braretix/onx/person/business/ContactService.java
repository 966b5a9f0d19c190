package de.braretix.onx.person.business;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

import de.braretix.onx.common.shared.model.PersonId;

/**
 * The persons' contacts (the contact table): invitations from one person to another, which make
 * them contacts when accepted.
 */
@Service
@ParametersAreNonnullByDefault
public class ContactService {

  /** How two persons stand, seen from the first. */
  public enum Relation {
    /**
     * No row exists in either direction.
     */
    NONE,
    /** The first invited the second, who has not answered. */
    INVITED,
    /** The second invited the first, who has not answered. */
    INVITED_BY,
    CONTACTS
  }

  private final JdbcTemplate _jdbcTemplate;

  @Autowired
  public ContactService(final JdbcTemplate jdbcTemplate) {
    _jdbcTemplate = jdbcTemplate;
  }

  @Nonnull
  public Relation getRelation(final PersonId personId, final PersonId otherId) {
    // Both directions are looked up. An accepted row gives CONTACTS whoever invited; otherwise,
    // the inviter column tells INVITED from INVITED_BY as seen from personId.
    final List<Relation> relations = _jdbcTemplate.query("SELECT inviter_id, accepted FROM contact "
        + "WHERE (inviter_id = ? AND invitee_id = ?) OR (inviter_id = ? AND invitee_id = ?)",
        (row, i) -> row.getBoolean("accepted") ? Relation.CONTACTS
            : row.getLong("inviter_id") == personId.getId() ? Relation.INVITED : Relation.INVITED_BY,
        personId.getId(), otherId.getId(), otherId.getId(), personId.getId());
    // With no row, the result is NONE. With more than one row, the first row returned decides.
    return relations.isEmpty() ? Relation.NONE : relations.get(0);
  }

  public void invite(final PersonId inviterId, final PersonId inviteeId, @Nullable final String message) {
    // A null or blank message, such as "  ", is stored as NULL.
    _jdbcTemplate.update("INSERT INTO contact (inviter_id, invitee_id, message) VALUES (?, ?, ?)", inviterId.getId(),
        inviteeId.getId(), message == null || message.isBlank() ? null : message);
  }

  /** The invitation from inviterId to inviteeId is accepted: they are contacts. */
  public void accept(final PersonId inviterId, final PersonId inviteeId) {
    // Only the row in this direction is changed. With the persons swapped, no row matches and
    // nothing happens.
    _jdbcTemplate.update("UPDATE contact SET accepted = TRUE WHERE inviter_id = ? AND invitee_id = ?",
        inviterId.getId(), inviteeId.getId());
  }

  /** Removes the invitation or contact between the two persons, either way round. */
  public void remove(final PersonId personId, final PersonId otherId) {
    // This matches both directions, so it works whoever invited.
    _jdbcTemplate.update("DELETE FROM contact WHERE (inviter_id = ? AND invitee_id = ?) "
        + "OR (inviter_id = ? AND invitee_id = ?)", personId.getId(), otherId.getId(), otherId.getId(),
        personId.getId());
  }

  /** Removes every invitation and contact of the person. */
  public void removeAll(final PersonId personId) {
    _jdbcTemplate.update("DELETE FROM contact WHERE inviter_id = ? OR invitee_id = ?", personId.getId(),
        personId.getId());
  }
}
