package de.braretix.onx.common.presentation.client.ui;

import com.github.gwtbootstrap.client.ui.base.IconAnchor;
import com.github.gwtbootstrap.client.ui.constants.IconType;

/**
 * An icon that links to a history token (none for an empty token).
 */
public class JCIconOnlyAnchor extends IconAnchor {

  public JCIconOnlyAnchor(final IconType icon, final String targetHistoryToken) {
    setIcon(icon);
    // A null token throws here. An empty one sets no target, so the icon links nowhere.
    if (!targetHistoryToken.isEmpty()) {
      setTargetHistoryToken(targetHistoryToken);
    }
  }
}
