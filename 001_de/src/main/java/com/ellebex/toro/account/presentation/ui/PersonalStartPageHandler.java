package com.ellebex.toro.account.presentation.ui;

import com.ellebex.toro.client.mediator.MissingPageHandler;

/**
 * The page of the personal start page, which is not in this web app.
 */
public final class PersonalStartPageHandler extends MissingPageHandler {

  /**
   * The only instance; the private constructor keeps it so.
   */
  public static final PersonalStartPageHandler INSTANCE = new PersonalStartPageHandler();

  private PersonalStartPageHandler() {
  }
}
