/*
 * Holds one named setting as its string value and its last modification time. They are stored
 * exactly as passed, with no parsing, validation, equality or JSON annotations of its own.
 */
package de.braretix.chat.api.model;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.joda.time.DateTime;

@ParametersAreNonnullByDefault
public class Setting {
    private final String _id;
    private final String _value;
    private final DateTime _modifyDate;

    public Setting(final String id, final String value, final DateTime modifyDate) {
        _id = id;
        _value = value;
        _modifyDate = modifyDate;
    }

    @Nonnull
    public String getId() {
        return _id;
    }

    @Nonnull
    public String getValue() {
        return _value;
    }

    @Nonnull
    public DateTime getModifyDate() {
        return _modifyDate;
    }
}
