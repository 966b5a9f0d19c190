/*
 * Holds one version's id, title and reviews for display. The constructor copies the given reviews
 * into its own list, and the getter hands out a read-only view. Review holds one reviewer's name
 * and an optional date.
 */
package de.braretix.onx.container.shared.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * What the version-review popups show of one entity version: its title and its reviews.
 */
@ParametersAreNonnullByDefault
public final class EntityVersionReviewData implements Serializable {

  private static final long serialVersionUID = 1L;

  private EntityVersionId _entityVersionId;

  private String _title;

  private ArrayList<Review> _reviews;

  /** For GWT serialization. */
  EntityVersionReviewData() {
  }

  public EntityVersionReviewData(final EntityVersionId entityVersionId, final String title, final List<Review> reviews) {
    _entityVersionId = entityVersionId;
    _title = title;
    // The copy means later changes to the caller's list do not show here; a null list throws
    // NullPointerException from the ArrayList constructor.
    _reviews = new ArrayList<>(reviews);
  }

  @Nonnull
  public EntityVersionId getEntityVersionId() {
    return _entityVersionId;
  }

  @Nonnull
  public String getTitle() {
    return _title;
  }

  @Nonnull
  public List<Review> getReviews() {
    // A view, not a copy: it reflects the internal list, and add or remove on it throws
    // UnsupportedOperationException.
    return Collections.unmodifiableList(_reviews);
  }

  /**
   * One reviewer's review: who, and when (null while not reviewed yet).
   */
  public static final class Review implements Serializable {

    private static final long serialVersionUID = 1L;

    private String _reviewerName;

    private Date _date;

    /** For GWT serialization. */
    Review() {
    }

    public Review(final String reviewerName, @Nullable final Date date) {
      _reviewerName = reviewerName;
      // Stored as given; a null date means the reviewer has not reviewed yet, and getDate then
      // returns null.
      _date = date;
    }

    @Nonnull
    public String getReviewerName() {
      return _reviewerName;
    }

    @CheckForNull
    public Date getDate() {
      return _date;
    }
  }
}
