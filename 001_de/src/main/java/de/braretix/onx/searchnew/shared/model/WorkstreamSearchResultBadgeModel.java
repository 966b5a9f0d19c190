/*
 * Adds to the common badge data what a found workstream message shows: its message type, the
 * profile and entities it was posted on, its author, its attachments, and its publication and
 * archive dates. The constructor passes the shared fields to the base class and copies the two
 * lists into its own ArrayLists. visit routes the badge to visitWorkstream.
 */
package de.braretix.onx.searchnew.shared.model;

import com.github.gwtbootstrap.client.ui.constants.IconType;

import de.braretix.onx.common.shared.model.BadgeField;
import de.braretix.onx.container.shared.model.EntityInfo;
import de.braretix.onx.person.shared.model.PersonTeaserModel;
import de.braretix.onx.workstream.shared.model.WorkstreamMessageId;
import de.braretix.onx.workstream.shared.model.WorkstreamMessageType;
import de.braretix.onx.workstream.shared.model.attachments.Attachment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.annotation.CheckForNull;

/**
 * A workstream message (a post) found by the search, with where it was posted, its author and its
 * attachments.
 */
public class WorkstreamSearchResultBadgeModel
    extends SearchResultBadgeModel<WorkstreamMessageId, WorkstreamSearchResultBadgeModel> {

  private static final long serialVersionUID = 1L;

  private WorkstreamMessageType _workstreamMessageType;
  private PersonTeaserModel _linkedProfile;
  /**
   * Starts empty, so a badge built by the serialization constructor still returns a list rather
   * than null; the main constructor replaces it.
   */
  private ArrayList<EntityInfo> _linkedEntities = new ArrayList<>();
  private PersonTeaserModel _author;
  /**
   * Starts empty for the same reason as the linked entities.
   */
  private ArrayList<Attachment> _attachments = new ArrayList<>();
  private Date _publicationDate;
  private Date _archivedDate;

  /** For GWT serialization. */
  WorkstreamSearchResultBadgeModel() {
  }

  public WorkstreamSearchResultBadgeModel(final WorkstreamMessageId id, @CheckForNull final String name,
      @CheckForNull final Date modifyDate, final Collection<BadgeField> foundInFields,
      final WorkstreamMessageType workstreamMessageType, @CheckForNull final PersonTeaserModel linkedProfile,
      final List<EntityInfo> linkedEntities, @CheckForNull final PersonTeaserModel author,
      final Collection<Attachment> attachments, @CheckForNull final Date publicationDate,
      @CheckForNull final Date archivedDate) {
    super(id, name, modifyDate, foundInFields);
    _workstreamMessageType = workstreamMessageType;
    _linkedProfile = linkedProfile;
    // Copying into an ArrayList gives the field a serializable concrete type that is not tied to
    // the caller's list.
    _linkedEntities = new ArrayList<>(linkedEntities);
    _author = author;
    _attachments = new ArrayList<>(attachments);
    _publicationDate = publicationDate;
    _archivedDate = archivedDate;
  }

  public WorkstreamMessageType getWorkstreamMessageType() {
    return _workstreamMessageType;
  }

  /** @return the profile the message was posted on, if any */
  @CheckForNull
  public PersonTeaserModel getLinkedProfile() {
    return _linkedProfile;
  }

  /** @return the entities the message was posted in */
  public List<EntityInfo> getLinkedEntities() {
    // Returns the field itself, so a caller that changes the list changes this badge.
    return _linkedEntities;
  }

  @CheckForNull
  public PersonTeaserModel getAuthor() {
    return _author;
  }

  public Collection<Attachment> getAttachments() {
    return _attachments;
  }

  @CheckForNull
  public Date getPublicationDate() {
    return _publicationDate;
  }

  @CheckForNull
  public Date getArchivedDate() {
    return _archivedDate;
  }

  /** @return the badge's icon (client only) */
  public IconType getIcon() {
    // Every workstream message gets the same comment icon, whatever its message type.
    return IconType.COMMENT;
  }

  @Override
  public <R> R visit(final SearchResultBadgeVisitor<R> visitor) {
    return visitor.visitWorkstream(this);
  }
}
