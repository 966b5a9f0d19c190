package de.braretix.onx.common.presentation.client.presenter;

import com.google.gwt.dom.client.Document;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.IsWidget;

import de.braretix.onx.common.presentation.client.ClientFactory;
import de.braretix.onx.common.presentation.client.ui.InfiniteScrollSearchViewImpl;
import de.braretix.onx.common.presentation.client.ui.PanelPagingWidgetProvider;
import de.braretix.onx.common.shared.model.ListAndCount;

import java.util.List;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Fills an {@link InfiniteScrollSearchViewImpl} page by page: the first page on start, the next one
 * when the window is scrolled near the end of the list, until the count is reached.
 */
@ParametersAreNonnullByDefault
public class InfiniteScrollPagingPresenter<T> {

  /** Items per page. */
  public static final int PAGE_SIZE = 20;
  /** How near the end (pixels) scrolling loads the next page. */
  private static final int SCROLL_MARGIN = 300;

  private final InfiniteScrollSearchViewImpl _view;
  private final PanelPagingWidgetProvider<T> _provider;
  private IsWidget _noResultWidget;
  private int _offset;
  private int _count;
  private boolean _loading;
  /** Counts the starts, so an answer for an earlier start is dropped. */
  private int _generation;
  private int _scrollPosition;

  @SuppressWarnings("unused")
  public InfiniteScrollPagingPresenter(final ClientFactory clientFactory, final InfiniteScrollSearchViewImpl view,
      final PanelPagingWidgetProvider<T> provider) {
    _view = view;
    _provider = provider;
    // The handler is not removed here; it acts only while the view is attached.
    Window.addWindowScrollHandler(event -> {
      if (_view.isAttached()) {
        _scrollPosition = event.getScrollTop();
        loadMoreIfNearEnd();
      }
    });
  }

  /** Starts the list anew with its first page; the widget is shown when there are no items. */
  public void start(final IsWidget noResultWidget) {
    _noResultWidget = noResultWidget;
    // A new generation makes answers for earlier starts be dropped.
    _generation++;
    _offset = 0;
    _count = 0;
    // Reset so the first page loads even if a page of an earlier start is still on its way.
    _loading = false;
    _view.clear();
    loadPage();
  }

  /** Loads the next page when there is one and the end of the list is in sight. */
  public void loadMoreIfNearEnd() {
    // _offset > 0 waits for the first page; _offset < _count stops at the end. E.g. scrolled to
    // 1000 in an 800 pixel high window, the next page loads once the document is at most 2100
    // high.
    if (!_loading && _offset > 0 && _offset < _count && Window.getScrollTop() + Window.getClientHeight()
        >= Document.get().getScrollHeight() - SCROLL_MARGIN) {
      loadPage();
    }
  }

  private void loadPage() {
    _loading = true;
    // Copied so the callbacks know which start and offset they answer.
    final int generation = _generation;
    final int offset = _offset;
    _provider.getListAndCount(offset, PAGE_SIZE, new AsyncCallback<ListAndCount<T>>() {
      @Override
      public void onFailure(final Throwable caught) {
        // Failures of earlier starts are ignored.
        if (generation == _generation) {
          _loading = false;
          showMessage(caught.getMessage() == null ? caught.toString() : caught.getMessage());
        }
      }

      @Override
      public void onSuccess(final ListAndCount<T> result) {
        if (generation != _generation) {
          return;
        }
        _loading = false;
        final List<T> items = result.getList();
        _count = result.getCount();
        // An empty first page shows the no-result widget in place of items.
        if (offset == 0 && items.isEmpty()) {
          _view.setMessage(_noResultWidget);
          return;
        }
        for (int i = 0; i < items.size(); i++) {
          // Items are numbered from the page's offset, e.g. offset 20 numbers 20 to 39; the flags
          // mark the page's first and last item.
          _view.addItem(_provider.createItemWidget(items.get(i), offset + i, i == 0, i == items.size() - 1));
        }
        _offset = offset + items.size();
        // The count from the server is then trusted no longer.
        if (items.isEmpty()) {
          // nothing more came: stop asking
          _count = _offset;
        }
      }
    });
  }

  /** Scrolls back to where the list was scrolled last. */
  public void restoreScrollPosition() {
    // Keeps the horizontal position; the vertical one is the last seen while the view was
    // attached.
    Window.scrollTo(Window.getScrollLeft(), _scrollPosition);
  }

  /** Shows a message in place of the list's end. */
  public void showMessage(final String message) {
    // Clears loading so a later scroll can ask for the page again.
    _loading = false;
    _view.setMessage(message);
  }
}
