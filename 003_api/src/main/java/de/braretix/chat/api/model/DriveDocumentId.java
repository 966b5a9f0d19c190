/*
 * Wraps one string as a typed document identifier. The constructor carries @JsonCreator and the
 * getter carries @JsonValue, so the id is read from and written as a bare JSON string. Equality,
 * hashing and the debug string all derive from that one value.
 */
package de.braretix.chat.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class DriveDocumentId {
    private final String _id;

    @JsonCreator
    public DriveDocumentId(final String id) {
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
        // Objects.equal makes two instances holding null ids equal to each other.
        return this == obj || (obj instanceof DriveDocumentId && Objects.equal(_id, DriveDocumentId.class.cast(obj)._id));
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                          .add("id", _id)
                          .toString();
    }
}
