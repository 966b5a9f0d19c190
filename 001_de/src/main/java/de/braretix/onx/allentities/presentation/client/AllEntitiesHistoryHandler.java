package de.braretix.onx.allentities.presentation.client;

import com.ellebex.toro.client.mediator.MissingPageHandler;

/**
 * The page of the list of all entities, which is not in this web app.
 */
public final class AllEntitiesHistoryHandler extends MissingPageHandler {
}
