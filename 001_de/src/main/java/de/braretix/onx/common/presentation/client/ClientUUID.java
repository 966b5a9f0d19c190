/*
 * Builds a 36-character version 4 UUID string from client-side random hex digits, with dashes at
 * indexes 8, 13, 18 and 23.
 */
package de.braretix.onx.common.presentation.client;

import com.google.gwt.user.client.Random;

import javax.annotation.Nonnull;

/**
 * Random (version 4) UUIDs made in the client.
 */
public final class ClientUUID {

  private static final String HEX = "0123456789abcdef";

  private ClientUUID() {
  }

  @Nonnull
  public static String generate() {
    final StringBuilder uuid = new StringBuilder(36);
    for (int i = 0; i < 36; i++) {
      if (i == 8 || i == 13 || i == 18 || i == 23) {
        uuid.append('-');
      } else if (i == 14) {
        uuid.append('4');
      } else if (i == 19) {
        // The variant digit comes from HEX positions 8 to 11, so it is 8, 9, a or b.
        uuid.append(HEX.charAt(8 + Random.nextInt(4)));
      } else {
        uuid.append(HEX.charAt(Random.nextInt(16)));
      }
    }
    return uuid.toString();
  }
}
