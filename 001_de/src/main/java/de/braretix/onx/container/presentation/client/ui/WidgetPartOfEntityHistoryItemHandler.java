package de.braretix.onx.container.presentation.client.ui;

import com.ellebex.toro.client.mediator.HistoryItemHandler;
import com.ellebex.toro.util.client.LoggingUtil;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;

import de.braretix.onx.appswitcher.shared.model.CoreApp;
import de.braretix.onx.common.presentation.client.ClientFactory;
import de.braretix.onx.common.shared.util.HistoryToken;
import de.braretix.onx.container.presentation.client.EntityMediator;
import de.braretix.onx.container.shared.model.GlobalId;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The page of an item that belongs to an app: the app is that of the item the token names. When
 * the item's app shows it elsewhere ({@link #redirectLink}), the browser goes there instead.
 */
@ParametersAreNonnullByDefault
public abstract class WidgetPartOfEntityHistoryItemHandler extends HistoryItemHandler {

  /**
   * Kept for subclasses and not used here.
   */
  protected final ClientFactory _clientFactory;

  protected WidgetPartOfEntityHistoryItemHandler(final ClientFactory clientFactory) {
    _clientFactory = clientFactory;
  }

  /**
   * Tells the id of the item that the token's parameters name.
   */
  protected abstract void getItemIdOfWidget(List<?> params, AsyncCallback<GlobalId> callback);

  /**
   * The history token that shows the item when it belongs to the given app, or empty to show it
   * here.
   */
  @Nonnull
  protected abstract Optional<String> redirectLink(CoreApp app, GlobalId itemId);

  /**
   * Answers the app of the item (null when it is not known); when that app shows the item
   * elsewhere, sends the browser there (in place of this token) instead of answering.
   */
  @Override
  public void getApp(final HistoryToken token, final List<?> params, final Consumer<CoreApp> callback) {
    getItemIdOfWidget(params, new AsyncCallback<GlobalId>() {
      @Override
      public void onSuccess(final GlobalId itemId) {
        // Two asynchronous steps: first the item id, then the item's app.
        getAppOfItem(itemId, callback);
      }

      @Override
      public void onFailure(final Throwable caught) {
        // The token id and params appear only in this log line.
        LoggingUtil.warn(WidgetPartOfEntityHistoryItemHandler.class, "no item for " + token.getTokenId()
            + " " + params + ": " + caught);
        // The callback still gets null, so the caller always gets an answer.
        callback.accept(null);
      }
    });
  }

  private void getAppOfItem(final GlobalId itemId, final Consumer<CoreApp> callback) {
    EntityMediator.getInstance().getAppForGlobalId(itemId, new AsyncCallback<CoreApp>() {
      @Override
      public void onSuccess(final CoreApp app) {
        // A null app is passed on as unknown without asking redirectLink.
        final Optional<String> link = app == null ? Optional.empty() : redirectLink(app, itemId);
        if (link.isPresent()) {
          // replace swaps the current history entry, so Back skips this token. The callback is not
          // called on this path.
          Window.Location.replace("#" + link.get());
        } else {
          callback.accept(app);
        }
      }

      @Override
      public void onFailure(final Throwable caught) {
        LoggingUtil.warn(WidgetPartOfEntityHistoryItemHandler.class, "no app known for "
            + itemId.asString() + ": " + caught);
        // Also answers null, as for an unknown item.
        callback.accept(null);
      }
    });
  }
}
