package de.braretix.onx.person.shared.util;

import com.google.common.collect.ImmutableSet;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Helpers on the fields of persons.
 */
@ParametersAreNonnullByDefault
public final class PersonUtil {

  private PersonUtil() {
  }

  /**
   * Whether the field (such as "person.email") is hidden: when the hidden fields name it, or name
   * one of the additional wildcards (such as "person.*") that covers it.
   */
  public static boolean isHidden(final String field, final ImmutableSet<String> hiddenFields,
      final String[] additionalWildcards) {
    // An exact entry hides the field even when no wildcard is given.
    if (hiddenFields.contains(field)) {
      return true;
    }
    for (String wildcard : additionalWildcards) {
      // Only a wildcard that both is hidden and ends in "*" counts; with hidden {"person.*"} and
      // wildcards ["person.*"], "person.email" starts with "person." and is hidden, while "*"
      // alone would cover every field.
      if (hiddenFields.contains(wildcard) && wildcard.endsWith("*")
          && field.startsWith(wildcard.substring(0, wildcard.length() - 1))) {
        return true;
      }
    }
    return false;
  }
}
