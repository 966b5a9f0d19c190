/*
 * Double dispatch over ItemId kinds: each accept calls the one visit overload for its kind.
 * ItemId.Chat passes its ConversationId, not itself.
 */
package de.braretix.onx.container.shared.model;

import javax.annotation.ParametersAreNonnullByDefault;

import de.braretix.onx.drive.shared.model.DriveShareId;
import de.braretix.onx.message.shared.model.ConversationId;

/**
 * One method per kind of {@link ItemId}.
 */
@ParametersAreNonnullByDefault
public interface ItemIdVisitor<T> {

  T visit(EntityId entityId);

  T visit(DriveShareId driveShareId);

  T visit(ConversationId conversationId);
}
