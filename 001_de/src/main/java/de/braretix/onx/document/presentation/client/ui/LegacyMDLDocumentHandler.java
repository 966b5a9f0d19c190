package de.braretix.onx.document.presentation.client.ui;

import com.ellebex.toro.client.mediator.MissingPageHandler;

/**
 * The page of the legacy document, which is not in this web app.
 */
public final class LegacyMDLDocumentHandler extends MissingPageHandler {
}
