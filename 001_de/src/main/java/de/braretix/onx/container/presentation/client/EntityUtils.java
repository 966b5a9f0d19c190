/*
 * Builds the HTML and widgets that show entities: hand-built links from entity infos to their
 * overview tokens, an archive icon whose tooltip is the archive date, and a search badge's name
 * either as a highlighted link or as a plain label. Every link target comes from
 * EntityOverviewHandler.token with the entity's id.
 */
package de.braretix.onx.container.presentation.client;

import com.ellebex.toro.common.presentation.ui.HTMLUtil;
import com.github.gwtbootstrap.client.ui.base.IconAnchor;
import com.github.gwtbootstrap.client.ui.constants.IconType;
import com.google.common.collect.ImmutableList;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.InlineHyperlink;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.Widget;

import de.braretix.onx.container.presentation.client.ui.EntityOverviewHandler;
import de.braretix.onx.container.shared.model.EntityInfo;
import de.braretix.onx.searchnew.shared.model.EntitySearchResultBadgeModel;

import java.util.Date;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Names, links and icons of entities.
 */
@ParametersAreNonnullByDefault
public final class EntityUtils {

  private EntityUtils() {
  }

  /** The archived icon of an item, with its archive date as tooltip. */
  public static final class ArchivedIcon {

    /**
     * Holds the archive date already formatted as day.month.year by createArchivedIconAndTooltip.
     */
    private final String _tooltip;

    ArchivedIcon(final String tooltip) {
      _tooltip = tooltip;
    }

    /** @return the icon, linking to the token; the style name is added when given */
    @Nonnull
    public IconAnchor createIconAnchor(final String targetHistoryToken, @Nullable final String styleName) {
      final IconAnchor icon = new IconAnchor();
      icon.setIcon(IconType.ARCHIVE);
      icon.setTitle(_tooltip);
      icon.setTargetHistoryToken(targetHistoryToken);
      if (styleName != null) {
        icon.addStyleName(styleName);
      }
      return icon;
    }
  }

  /** @return links to the entities' pages (their names, escaped) */
  @Nonnull
  public static Iterable<SafeHtml> createEntityNamesOrLabelsHtml(@CheckForNull final List<EntityInfo> entities) {
    // The builder yields an immutable list; a null list of entities gives an empty one.
    final ImmutableList.Builder<SafeHtml> links = ImmutableList.builder();
    if (entities != null) {
      for (EntityInfo entity : entities) {
        // A null name becomes an empty link text instead of being passed on.
        final String name = entity.getName() == null ? "" : entity.getName();
        // The anchor markup is assembled by hand, so both the token and the name go through
        // htmlEscape first; the leading hash makes the href a history token link.
        links.add(SafeHtmlUtils.fromTrustedString("<a href=\"#"
            + SafeHtmlUtils.htmlEscape(EntityOverviewHandler.token(entity.getId())) + "\">"
            + SafeHtmlUtils.htmlEscape(name) + "</a>"));
      }
    }
    return links.build();
  }

  @Nonnull
  public static ArchivedIcon createArchivedIconAndTooltip(final Date archivedDate) {
    // Formats the date as day.month.year with a four-digit year.
    return new ArchivedIcon(DateTimeFormat.getFormat("dd.MM.yyyy").format(archivedDate));
  }

  /**
   * @return the entity's name (highlighted) as a link to its page, or as a label when link is
   * false
   */
  @Nonnull
  @SuppressWarnings("unused")
  public static Widget createBadgeEntityNameLinkOrLabel(final EntitySearchResultBadgeModel model,
      @Nullable final Object context, final boolean link) {
    // Computed before the branch but used only as the link's text.
    final SafeHtml name = HTMLUtil.highlightedHtmlEscape(model.getName());
    if (!link) {
      // The label shows the name as plain text with the highlight tags removed.
      return new InlineLabel(HTMLUtil.removeHighlightTag(model.getName()));
    }
    // The link targets the entity's overview token, and its title repeats the name without
    // highlight tags as a tooltip.
    final InlineHyperlink hyperlink = new InlineHyperlink(name, EntityOverviewHandler.token(model.getId()));
    hyperlink.setTitle(HTMLUtil.removeHighlightTag(model.getName()));
    return hyperlink;
  }
}
