/*
 * Shows one entry from an outside search provider: a title link that opens the entry's page in a
 * new window, with the description below it only when there is one. The link goes through GWT's
 * UriUtils.sanitizeUri, which replaces a URI with an unsafe scheme by "#".
 */
package de.braretix.onx.searchnew.presentation.client.ui;

import com.ellebex.toro.common.shared.i18n.SearchProviderConstants;
import com.google.gwt.safehtml.shared.UriUtils;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;

import de.braretix.onx.searchnew.shared.model.OpenSearchResultEntry;

/**
 * An entry of an outside search provider: its title linking to its page, and its description.
 */
public class OpenSearchResultEntryWidget extends Composite {

  @SuppressWarnings("unused")
  public OpenSearchResultEntryWidget(final OpenSearchResultEntry entry, final SearchProviderConstants messages,
      final boolean first, final boolean last) {
    final FlowPanel panel = new FlowPanel();
    // "_blank" opens the provider's page in a new window or tab.
    final Anchor title = new Anchor(entry.getTitle(), UriUtils.sanitizeUri(entry.getLink()), "_blank");
    panel.add(title);
    // A null description adds no label, so the entry is just the link.
    if (entry.getDescription() != null) {
      panel.add(new Label(entry.getDescription()));
    }
    initWidget(panel);
    addStyleName("open-search-result-entry");
  }
}
