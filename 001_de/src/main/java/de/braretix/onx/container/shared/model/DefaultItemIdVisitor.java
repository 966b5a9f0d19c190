package de.braretix.onx.container.shared.model;

import javax.annotation.ParametersAreNonnullByDefault;

import de.braretix.onx.drive.shared.model.DriveShareId;
import de.braretix.onx.message.shared.model.ConversationId;

/**
 * An item id visitor whose kinds all go to {@link #visitDefault(ItemId)} unless overridden.
 */
@ParametersAreNonnullByDefault
public interface DefaultItemIdVisitor<T> extends ItemIdVisitor<T> {

  /**
   * Answers every kind that is not overridden.
   */
  T visitDefault(ItemId itemId);

  @Override
  default T visit(final EntityId entityId) {
    return visitDefault(entityId);
  }

  @Override
  default T visit(final DriveShareId driveShareId) {
    return visitDefault(driveShareId);
  }

  @Override
  default T visit(final ConversationId conversationId) {
    // Chat.accept hands over only the ConversationId, so the default wraps it again. visitDefault
    // gets a new ItemId.Chat, equal to the original by conversation id.
    return visitDefault(new ItemId.Chat(conversationId));
  }
}
