package de.braretix.onx.common.presentation.client;

/**
 * The service of the page title.
 */
public class PageTitleService {
}
