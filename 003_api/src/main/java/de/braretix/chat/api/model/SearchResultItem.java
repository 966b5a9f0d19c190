/*
 * Pairs one search hit with the SearchItemType that says how to read it.
 */
package de.braretix.chat.api.model;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface SearchResultItem<T> {

    @Nonnull
    SearchItemType getType();

    @Nonnull
    T getItem();
}
