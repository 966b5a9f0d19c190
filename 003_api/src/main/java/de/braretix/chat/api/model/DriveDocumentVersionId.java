/*
 * Identifies one version of a drive document by a single string. It shares the JSON form of the
 * document id, being read and written as a plain string rather than an object, but stays a
 * separate type in code.
 */
package de.braretix.chat.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class DriveDocumentVersionId {
    private final String _id;

    @JsonCreator
    public DriveDocumentVersionId(final String id) {
        _id = id;
    }

    @Nonnull
    @JsonValue
    public String getId() {
        return _id;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(_id);
    }

    @Override
    public boolean equals(final Object obj) {
        // The instanceof check rejects a DriveDocumentId with the same text, so the two id kinds
        // never compare equal.
        return this == obj
                   || (obj instanceof DriveDocumentVersionId && Objects.equal(_id, DriveDocumentVersionId.class.cast(obj)._id));
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                          .add("id", _id)
                          .toString();
    }
}
