package de.braretix.onx.wikieditor.presentation.client;

/**
 * The client factory of the wiki editor.
 */
public class WikiEditorClientFactory {
}
