/*
 * Holds the rows of a people search response as read from JSON and keeps only the rows array.
 * Jackson ignores any other top-level properties instead of failing the parse.
 */
package de.braretix.chat.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
@JsonIgnoreProperties(ignoreUnknown = true)
public class PeopleApiSearchResult {

    /**
     * Kept in the order the JSON listed them; no sorting or filtering happens here.
     */
    private final List<PeopleApiSearchResultRow> _rows;

    @JsonCreator
    public PeopleApiSearchResult(@JsonProperty("rows") List<PeopleApiSearchResultRow> rows) {
        _rows = rows;
    }

    @Nonnull
    public List<PeopleApiSearchResultRow> getRows() {
        return _rows;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("rows", _rows)
                .toString();
    }
}
