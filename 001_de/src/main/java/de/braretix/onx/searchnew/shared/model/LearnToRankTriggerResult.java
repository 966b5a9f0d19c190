package de.braretix.onx.searchnew.shared.model;

import java.io.Serializable;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * What the search answered to a learn-to-rank trigger (train, reset, update features): whether it
 * took it, and its message.
 */
@ParametersAreNonnullByDefault
public class LearnToRankTriggerResult implements Serializable {

  private static final long serialVersionUID = 1L;

  private boolean _success;
  private String _message;

  /** For GWT serialization. */
  LearnToRankTriggerResult() {
  }

  public LearnToRankTriggerResult(final boolean success, final String message) {
    _success = success;
    _message = message;
  }

  /**
   * False when the search did not take the trigger.
   */
  public boolean isSuccess() {
    return _success;
  }

  @Nonnull
  public String getMessage() {
    return _message;
  }
}
