/*
 * Stand-in for the outside client library de.braretix.search.shared (not served by any registry):
 * written from its callers (002_chat model/Id.kt, model/SearchResult.kt).
 */
package de.braretix.search.shared.model;

import java.io.Serializable;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The id of a searchable thing: its value and its type, e.g. "CHAT" and a UUID.
 */
@ParametersAreNonnullByDefault
public final class SearchableId implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String _value;
    private final String _type;

    @JsonCreator
    public SearchableId(@JsonProperty("value") String value, @JsonProperty("type") String type) {
        _value = Objects.requireNonNull(value, "value");
        _type = Objects.requireNonNull(type, "type");
    }

    @Nonnull
    public String getValue() {
        return _value;
    }

    @Nonnull
    public String getType() {
        return _type;
    }

    /**
     * "TYPE,value", e.g. "CHAT,&lt;uuid&gt;".
     */
    @Nonnull
    public String toCanonicalId() {
        return _type + "," + _value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SearchableId
                && _value.equals(((SearchableId) other)._value) && _type.equals(((SearchableId) other)._type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(_value, _type);
    }

    @Override
    public String toString() {
        return toCanonicalId();
    }

}
