/*
 * Builds the search-result badge for a drive document or folder. The id and display options go to
 * the base presenter first. The constructor then fills the inherited view in this order: icon,
 * title link, parent link (or a disabled parent area), last change date, publication date and the
 * found-in list. The parent link depends on the concrete type of the parent's item id, which a
 * visitor inspects. For a drive share parent, the link arrives asynchronously through a name
 * callback. Found-in field names become localized labels through the nested enum resolver.
 */
package de.braretix.onx.searchnew.presentation.client.ui;

import com.ellebex.toro.client.mediator.I18nMediator;
import com.ellebex.toro.common.presentation.ui.HTMLUtil;
import com.ellebex.toro.common.shared.i18n.DocumentConstants;
import com.github.gwtbootstrap.client.ui.base.IconAnchor;
import com.google.common.base.Optional;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.UriUtils;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.InlineHyperlink;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.Widget;

import de.braretix.onx.common.presentation.client.ClientFactory;
import de.braretix.onx.common.presentation.client.FieldNameResolver;
import de.braretix.onx.common.presentation.client.ui.JucoSafeHtmlTemplates;
import de.braretix.onx.common.shared.model.BadgeField;
import de.braretix.onx.common.shared.util.StringUtil;
import de.braretix.onx.container.presentation.client.EntityUtils;
import de.braretix.onx.container.presentation.client.ui.EntityOverviewHandler;
import de.braretix.onx.container.shared.model.DefaultItemIdVisitor;
import de.braretix.onx.container.shared.model.EntityId;
import de.braretix.onx.container.shared.model.ItemId;
import de.braretix.onx.conversation.presentation.client.NgConversationHandler;
import de.braretix.onx.drive.presentation.client.DriveClientFactory;
import de.braretix.onx.drive.shared.model.DriveShareId;
import de.braretix.onx.message.shared.model.ConversationId;
import de.braretix.onx.searchnew.presentation.client.SearchTrackingInfo;
import de.braretix.onx.searchnew.shared.model.DriveDocumentSearchResultBadgeModel;
import de.braretix.onx.searchnew.shared.model.ParentItemInfo;

import java.util.Date;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class DriveDocumentSearchResultBadgePresenter extends BaseSearchResultBadgePresenter {

    /**
     * Static, so the nested enum resolver can reach the document labels without an enclosing
     * instance.
     */
    private static final DocumentConstants DOCUMENT_CONSTANTS = I18nMediator.DOCUMENT;
    /**
     * Taken once from the client factory and reused for the folder and mime-type icons, the
     * history tokens, the share names and the share URLs.
     */
    private final DriveClientFactory _driveFactory;

    public DriveDocumentSearchResultBadgePresenter(final ClientFactory clientFactory, final DriveDocumentSearchResultBadgeModel model, boolean displayPublicationDate, boolean displayParent,
                                                   boolean displayContextSwitch, boolean displayVote, @Nullable SearchTrackingInfo searchTrackingInfo,
                                                   @Nullable String additionalOverlayStyleName) {
        // Everything below writes to the inherited _view, so it has to follow this base call.
        super(clientFactory, displayContextSwitch, displayVote, model.getId(), searchTrackingInfo, additionalOverlayStyleName);
        _driveFactory = clientFactory.driveFactory();
        setImage(model);
        setTitle(model);
        if (displayParent) {
            final ParentItemInfo parent = model.getParentItemInfo();
            if (parent != null) {
                // Entity and conversation ids give a link built at once from the parent's item
                // name. A drive share id gives a placeholder that is filled later. Any other id
                // type falls to visitDefault and yields absent.
                final Optional<Widget> widget = parent.getItemId().accept(new DefaultItemIdVisitor<Optional<Widget>>() {

                    @Override
                    public Optional<Widget> visitDefault(final ItemId globalId) {
                        return Optional.absent();
                    }

                    @Override
                    public Optional<Widget> visit(final EntityId entityId) {
                        return Optional.of(createParentLink(parent.getItemName(), EntityOverviewHandler.token(entityId)));
                    }

                    @Override
                    public Optional<Widget> visit(final DriveShareId driveShareId) {
                        final HTML container = new HTML();
                        // The HTML container is returned empty and receives its link only when the
                        // share name arrives. This link shows the share's name and URL rather than
                        // parent.getItemName().
                        _driveFactory.getShareName(driveShareId, name -> {
                            container.setHTML(createParentLinkTemplate(name, _driveFactory.urlToShare(driveShareId)));
                        });
                        return Optional.of(container);
                    }

                    @Override
                    public Optional<Widget> visit(ConversationId conversationId) {
                        return Optional.of(createParentLink(parent.getItemName(), NgConversationHandler.conversationToken(conversationId)));
                    }
                });
                // Absent leaves the parent area as the view already has it: it is not disabled
                // here.
                if (widget.isPresent()) {
                    _view.setParentWidget(widget.get());
                }
            }
        } else {
            // The area is disabled only when parents are not wanted. A wanted but null parent
            // skips both branches and changes nothing.
            _view.setParentEnabled(false);
        }
        setLastChangeDate(model.getModifyDate());
        addPublicationDate(displayPublicationDate, model.getPublicationDate());
        _view.addFoundIn(model.getFoundInFields(), DocumentFieldNameResolver.INSTANCE);
    }

    /**
     * The token gets a '#' prefix, so the link targets a history fragment: the token "abc" becomes
     * "#abc". The name is passed through StringUtil.breakWord before it goes into the template.
     */
    @Nonnull
    private SafeHtml createParentLinkTemplate(String name, String token) {
        return JucoSafeHtmlTemplates.INSTANCE.inlineHyperlink(StringUtil.breakWord(name), UriUtils.fromSafeConstant('#' + token));
    }

    /**
     * Wraps the template in an HTML widget for the branches that can build their link
     * synchronously.
     */
    @Nonnull
    private Widget createParentLink(final String name, final String token) {
        return new HTML(createParentLinkTemplate(name, token));
    }

    /**
     * Archive icon and name link share one target token. If the name is null, the title widget is
     * never handed to the view, even when an archive icon was already added to the panel.
     */
    private void setTitle(DriveDocumentSearchResultBadgeModel model) {
        FlowPanel titleWidget = new FlowPanel();
        final String targetHistoryToken = token(model);
        Date archiveDate = model.getArchivedDate();
        // Archived documents get an icon anchor with a tooltip built from the archive date,
        // followed by a one-space label that separates it from the name.
        if (archiveDate != null) {
            IconAnchor iconAnchor = EntityUtils.createArchivedIconAndTooltip(archiveDate)
                    .createIconAnchor(targetHistoryToken, null);
            titleWidget.add(iconAnchor);
            titleWidget.add(new InlineLabel(" "));
        }
        final String name = model.getName();
        if (name != null) {
            final InlineHyperlink link = new InlineHyperlink(name, targetHistoryToken);
            // The name may carry highlight markup. The link body renders it through
            // highlightedHtmlEscape, replacing the constructor's text, while the tooltip uses the
            // name with its highlight tags removed.
            link.setHTML(HTMLUtil.highlightedHtmlEscape(name));
            link.setTitle(HTMLUtil.removeHighlightTag(name));
            titleWidget.add(link);
            _view.setTitleWidget(titleWidget);
        }
    }

    /**
     * Passes id, document type and the parent's item id, or null when there is no parent info, to
     * the drive factory, which builds the token.
     */
    @Nonnull
    private String token(DriveDocumentSearchResultBadgeModel model) {
        ParentItemInfo parentInfo = model.getParentItemInfo();
        return _driveFactory.getHistoryToken(model.getId(), model.getDocumentType(), parentInfo != null ? parentInfo.getItemId() : null);
    }

    /**
     * Folders get the factory's folder icon as HTML. Other documents get an image chosen by mime
     * type, and no icon at all when the factory returns a null URL.
     */
    private void setImage(final DriveDocumentSearchResultBadgeModel model) {
        if (model.getDocumentType() == DriveDocumentSearchResultBadgeModel.DocumentType.FOLDER) {
            _view.setIconWidget(new HTML(_driveFactory.getFolderIcon()));
        } else {
            String imageUrl = _driveFactory.getIconUrlForMimeType(model.getMimeType());
            if (imageUrl!=null) {
                _view.setIconWidget(new Image(imageUrl));
            }
        }
    }

    /**
     * A stateless single-instance resolver. Known field names map to localized labels, and any
     * other name maps to an empty string, so a field named "title" resolves to "".
     */
    enum DocumentFieldNameResolver implements FieldNameResolver {
        INSTANCE;

        @Override
        public String resolveFieldName(BadgeField field) {
            switch (field.getName()) {
            case "tags":
                return I18nMediator.BASIC_CONSTANTS.tags();
            case "description":
                return I18nMediator.BASIC_CONSTANTS.description();
            case "content":
                return DOCUMENT_CONSTANTS.content();
            case "author":
                return DOCUMENT_CONSTANTS.author();
            case "comments":
                return I18nMediator.COMMENTS.commentLabel();
            default:
                return "";
            }
        }

    }

}
