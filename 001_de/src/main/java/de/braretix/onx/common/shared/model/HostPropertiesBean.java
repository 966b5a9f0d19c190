package de.braretix.onx.common.shared.model;

import java.io.Serializable;

/**
 * The switches of the host that the client follows.
 */
public class HostPropertiesBean implements Serializable {

  private static final long serialVersionUID = 1L;

  private boolean _chatOpticonEnabled;

  /** For GWT serialization. */
  protected HostPropertiesBean() {
  }

  public HostPropertiesBean(final boolean chatOpticonEnabled) {
    _chatOpticonEnabled = chatOpticonEnabled;
  }

  /** Whether chats open in the Opticon chat instead of the chat app. */
  public boolean isChatOpticonEnabled() {
    return _chatOpticonEnabled;
  }
}
