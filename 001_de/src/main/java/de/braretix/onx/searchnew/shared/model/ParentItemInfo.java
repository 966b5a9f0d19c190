package de.braretix.onx.searchnew.shared.model;

import de.braretix.onx.container.shared.model.ItemId;

import java.io.Serializable;

/**
 * The item (entity, drive share or chat) that a drive document lies in.
 */
public class ParentItemInfo implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * An ItemId, since the parent may be an entity, a drive share or a chat.
   */
  private ItemId _itemId;
  private String _itemName;

  /** For GWT serialization. */
  ParentItemInfo() {
  }

  public ParentItemInfo(final ItemId itemId, final String itemName) {
    _itemId = itemId;
    _itemName = itemName;
  }

  public ItemId getItemId() {
    return _itemId;
  }

  public String getItemName() {
    return _itemName;
  }
}
