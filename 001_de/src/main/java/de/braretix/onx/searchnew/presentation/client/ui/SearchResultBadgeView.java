package de.braretix.onx.searchnew.presentation.client.ui;

import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Widget;

import de.braretix.onx.common.presentation.client.FieldNameResolver;
import de.braretix.onx.common.shared.model.BadgeField;

import java.util.Collection;

import javax.annotation.Nullable;

/**
 * The view of one search result: icon, title, parent, last change, found-in fields, options and
 * vote icons.
 */
public interface SearchResultBadgeView extends IsWidget {

  /** What the badge's user does. */
  interface Presenter {

    SearchResultBadgeView getView();

    void onSelectResult();

    void onResultVoteDown();

    void onResultVoteUp();
  }

  void setIconWidget(Widget icon);

  /**
   * Adds no details overlay; the two-argument form opens one on the given target.
   */
  void setTitleWidget(Widget title);

  /** Sets the title, whose details overlay opens on the target. */
  void setTitleWidget(Widget title, Widget overlayTarget);

  void setParentWidget(Widget parent);

  void setOptionIcon(Widget option);

  void setLastChangeWidget(Widget lastChange);

  void addDetails(String fieldname, String text);

  void addFoundInAndDetails(String fieldname, String originText, @Nullable BadgeField highlightedField);

  void addDetails(String fieldname, Widget widget);

  void addDetails(Collection<BadgeField> badgeFields, FieldNameResolver fieldNameResolver);

  void addFoundIn(Collection<BadgeField> badgeFields, FieldNameResolver fieldNameResolver);

  void setContextSwitchWidget(Widget contextSwitch);

  void setParentEnabled(boolean enabled);

  /**
   * True for a vote up, false for a vote down.
   */
  void setVoted(boolean positiveVote);
}
