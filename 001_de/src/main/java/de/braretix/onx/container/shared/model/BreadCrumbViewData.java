package de.braretix.onx.container.shared.model;

import java.io.Serializable;

/**
 * The breadcrumb of an item as the page header shows it, as the entity service answers it.
 */
public final class BreadCrumbViewData implements Serializable {

  /**
   * Java serialization compares this on reading; change it only to refuse older forms.
   */
  private static final long serialVersionUID = 1L;

  /** For GWT serialization. */
  BreadCrumbViewData() {
  }
}
