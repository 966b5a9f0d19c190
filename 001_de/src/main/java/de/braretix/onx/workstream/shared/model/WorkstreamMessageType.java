package de.braretix.onx.workstream.shared.model;

/**
 * The kinds of workstream messages.
 */
public enum WorkstreamMessageType {
  /**
   * The only kind of workstream message.
   */
  MICROBLOG_POSTING
}
