/*
 * Handles old drive preview history tokens by sending the browser elsewhere instead of building a
 * page. The first token parameter is taken as a drive document id, and the drive factory turns it
 * into the file's URL. The browser location is then replaced with that URL. The one shared
 * INSTANCE serves every such token.
 */
package de.braretix.onx.drive.presentation.client;

import com.ellebex.toro.client.mediator.HistoryItemHandler;
import com.ellebex.toro.client.mediator.HistoryTokenState;
import com.ellebex.toro.client.mediator.PageTitleCallback;
import com.google.gwt.user.client.Window;

import de.braretix.onx.common.presentation.client.ClientFactory;
import de.braretix.onx.drive.shared.model.DriveDocumentId;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The old preview link of a drive document ({@code preview/<document id>[/<entity id>]}): sends the
 * browser to the document in the drive.
 */
@ParametersAreNonnullByDefault
public final class RedirectOldJustDrivePreviewLinkHandler extends HistoryItemHandler {

  public static final RedirectOldJustDrivePreviewLinkHandler INSTANCE = new RedirectOldJustDrivePreviewLinkHandler();

  private RedirectOldJustDrivePreviewLinkHandler() {
  }

  @Override
  public void createWidget(final ClientFactory clientFactory, final HistoryTokenState state,
      final WidgetCreatedCallback callback, final PageTitleCallback titleCallback) {
    // Location.replace swaps the current history entry, so going back does not land on the old
    // link again. Only the first parameter is read; an entity id after it is ignored. Neither
    // callback is called here.
    Window.Location.replace(clientFactory.driveFactory()
        .urlToFile(new DriveDocumentId(String.valueOf(state.getTokenIdAndParams().getParams().get(0)))));
  }
}
