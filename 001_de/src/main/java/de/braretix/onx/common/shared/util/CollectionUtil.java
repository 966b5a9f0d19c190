package de.braretix.onx.common.shared.util;

import java.util.Collection;

import javax.annotation.Nullable;

/**
 * Checks on collections.
 */
public final class CollectionUtil {

  private CollectionUtil() {
  }

  /** @return whether the collection is null or empty */
  public static boolean isEmpty(@Nullable final Collection<?> collection) {
    // Null counts as empty, so callers need no separate null check.
    return collection == null || collection.isEmpty();
  }
}
