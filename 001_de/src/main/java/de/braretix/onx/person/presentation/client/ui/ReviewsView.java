package de.braretix.onx.person.presentation.client.ui;

import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;

import de.braretix.onx.container.shared.model.EntityVersionReviewData;

import java.util.Date;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * A popup with the reviews of an entity version: the version's title, then one line per review
 * with the reviewer's name and, when reviewed, the date.
 */
@ParametersAreNonnullByDefault
public class ReviewsView {

  /**
   * Shows one kind of reviews popup.
   */
  public interface Presenter {

    void show();
  }

  /**
   * Called once when the popup closes.
   */
  public interface PopupClosedCallback {

    /**
     * @param actionPerformed whether the user did something in the popup before closing it
     */
    void onClose(boolean actionPerformed);
  }

  private static final String CLOSE = "Close";

  private final DialogBox _dialogBox;

  public ReviewsView(final String heading, final EntityVersionReviewData data, final PopupClosedCallback callback) {
    // Not auto-hiding and modal, so only the close button hides it, and the callback runs once per
    // close.
    _dialogBox = new DialogBox(false, true);
    _dialogBox.addStyleName("reviews-popup");
    _dialogBox.setText(heading);
    _dialogBox.setGlassEnabled(true);

    final FlowPanel content = new FlowPanel();
    final Label title = new Label(data.getTitle());
    title.addStyleName("reviews-popup-title");
    content.add(title);
    // The browser locale's medium date and time pattern, made once and reused for every review.
    final DateTimeFormat dateFormat = DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.DATE_TIME_MEDIUM);
    for (EntityVersionReviewData.Review review : data.getReviews()) {
      final Date date = review.getDate();
      // A review without a date shows only the reviewer's name. With a date, the name and the
      // formatted date are joined by ", ".
      final Label line = new Label(date == null
          ? review.getReviewerName()
          : review.getReviewerName() + ", " + dateFormat.format(date));
      line.addStyleName("reviews-popup-review");
      content.add(line);
    }
    // Closing is the only thing the popup offers, so no action is ever reported as performed.
    final Button close = new Button(CLOSE);
    close.addClickHandler(event -> {
      // Hidden before the callback runs, so the callback already sees the popup closed.
      _dialogBox.hide();
      callback.onClose(false);
    });
    content.add(close);
    _dialogBox.setWidget(content);
  }

  /**
   * Shows the popup in the middle of the window.
   */
  public void show() {
    // center() also shows the dialog, so no separate show() call is needed.
    _dialogBox.center();
  }
}
