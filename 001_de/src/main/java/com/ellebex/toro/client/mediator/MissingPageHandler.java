package com.ellebex.toro.client.mediator;

import com.ellebex.toro.client.ui.FourOhFourWidget;

import de.braretix.onx.common.presentation.client.ClientFactory;
import de.braretix.onx.common.presentation.client.ClientFactoryImpl;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The handler of a page that is not in this web app: it shows the {@link FourOhFourWidget}.
 */
@ParametersAreNonnullByDefault
public abstract class MissingPageHandler extends HistoryItemHandler {

  @Override
  public void createWidget(final ClientFactory clientFactory, final HistoryTokenState state,
      final WidgetCreatedCallback callback, final PageTitleCallback titleCallback) {
    // Answers at once and never sets a title, so the title stays the bare suffix the history
    // manager set.
    callback.onWidgetCreated(new FourOhFourWidget(ClientFactoryImpl.INSTANCE));
  }
}
