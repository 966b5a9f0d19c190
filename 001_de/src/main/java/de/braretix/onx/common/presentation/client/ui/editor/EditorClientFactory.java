package de.braretix.onx.common.presentation.client.ui.editor;

/**
 * The client factory of the editors.
 */
public class EditorClientFactory {
}
