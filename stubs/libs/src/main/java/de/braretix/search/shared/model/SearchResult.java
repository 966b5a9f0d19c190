/*
 * Stand-in for the outside client library de.braretix.search.shared (not served by any registry):
 * written from its callers (002_chat model/SearchResult.kt).
 */
package de.braretix.search.shared.model;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One hit of the shared search: what was found, its name and type, its further fields and the
 * highlighted passages per field.
 */
@ParametersAreNonnullByDefault
public final class SearchResult {

    private final SearchableId _id;
    private final String _name;
    private final SearchType _type;
    private final Map<String, List<String>> _additionalFields;
    private final Date _modifyDate;
    private final Map<String, List<String>> _highlightedFields;

    @JsonCreator
    public SearchResult(@JsonProperty("id") SearchableId id,
                        @JsonProperty("name") String name,
                        @JsonProperty("type") SearchType type,
                        @JsonProperty("additionalFields") Map<String, List<String>> additionalFields,
                        @JsonProperty("modifyDate") Date modifyDate,
                        @JsonProperty("highlightedFields") Map<String, List<String>> highlightedFields) {
        _id = id;
        _name = name;
        _type = type;
        _additionalFields = Map.copyOf(additionalFields);
        _modifyDate = new Date(modifyDate.getTime());
        _highlightedFields = Map.copyOf(highlightedFields);
    }

    @Nonnull
    public SearchableId getId() {
        return _id;
    }

    @Nonnull
    public String getName() {
        return _name;
    }

    @Nonnull
    public SearchType getType() {
        return _type;
    }

    @Nonnull
    public Map<String, List<String>> getAdditionalFields() {
        return _additionalFields;
    }

    @Nonnull
    public Date getModifyDate() {
        return new Date(_modifyDate.getTime());
    }

    @Nonnull
    public Map<String, List<String>> getHighlightedFields() {
        return _highlightedFields;
    }

}
