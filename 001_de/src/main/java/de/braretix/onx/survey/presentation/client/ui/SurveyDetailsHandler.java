package de.braretix.onx.survey.presentation.client.ui;

import com.ellebex.toro.client.mediator.MissingPageHandler;

import de.braretix.onx.common.presentation.client.ClientFactory;

/**
 * The page of the survey, which is not in this web app.
 */
public final class SurveyDetailsHandler extends MissingPageHandler {

  /**
   * The client factory is taken but not used.
   */
  public SurveyDetailsHandler(final ClientFactory clientFactory) {
  }
}
