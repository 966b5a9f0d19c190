package com.ellebex.toro.common.shared.i18n;

/**
 * Common texts with parameters; each method is the key "BasicMessages.&lt;method&gt;" of the
 * message bundle.
 */
public interface BasicMessages {

  /**
   * The application's name is the text's only argument.
   */
  String loadingApplicationXPleaseWait(String applicationName);
}
