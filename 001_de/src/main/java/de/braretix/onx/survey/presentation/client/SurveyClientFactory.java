package de.braretix.onx.survey.presentation.client;

/**
 * The client factory of the surveys.
 */
public class SurveyClientFactory {
}
