/*
 * Gathers the distinct author ids of a list of messages into a set, so several messages by one
 * author yield a single id; the set's iteration order is not defined.
 */
package de.braretix.chat.api.util;

import de.braretix.chat.api.model.Message;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public final class Messages {

  private Messages() {
  }

  @Nonnull
  public static Set<String> userIdsOfAuthors(List<Message> messages) {
    return messages.stream()
        .map(Message::getAuthorId)
        .collect(Collectors.toSet());
  }
}
