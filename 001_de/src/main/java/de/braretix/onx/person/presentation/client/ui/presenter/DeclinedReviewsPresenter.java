package de.braretix.onx.person.presentation.client.ui.presenter;

import de.braretix.onx.common.shared.i18n.DateFormatter;
import de.braretix.onx.container.presentation.client.EntityVersionClientFactory;
import de.braretix.onx.container.shared.model.EntityVersionReviewData;
import de.braretix.onx.person.presentation.client.ui.ReviewsView;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Shows the reviews of an entity version whose release was declined.
 */
@ParametersAreNonnullByDefault
public class DeclinedReviewsPresenter implements ReviewsView.Presenter {

  private static final String HEADING = "Release request declined";

  private final EntityVersionReviewData _data;

  private final ReviewsView.PopupClosedCallback _callback;

  /**
   * The factory and the date formatter are not used: the popup only shows the data, with dates in
   * the browser locale's format.
   */
  public DeclinedReviewsPresenter(final EntityVersionClientFactory entityVersionClientFactory, final DateFormatter dateFormatter,
      final EntityVersionReviewData data, final ReviewsView.PopupClosedCallback callback) {
    _data = data;
    _callback = callback;
  }

  @Override
  public void show() {
    // Each call builds a new popup from the same data and callback, so two calls open two popups,
    // each reporting its own close.
    new ReviewsView(HEADING, _data, _callback).show();
  }
}
