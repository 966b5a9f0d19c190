/*
 * Builds the search-result badge for one workstream message and fills the inherited _view in the
 * constructor's order: icon, parent links, dates, title, author, attachments, and then the
 * remaining matched fields. Matched fields are keyed by name. The "name" match is used only for
 * the title and is removed, while "content" feeds the title fallback and also stays in the
 * found-in list. A nested visitor turns each attachment into an optional link widget, and a nested
 * resolver gives labels to the found-in fields.
 */
package de.braretix.onx.searchnew.presentation.client.ui;

import com.ellebex.toro.client.mediator.I18nMediator;
import com.ellebex.toro.common.presentation.ui.HTMLUtil;
import com.ellebex.toro.common.presentation.ui.PersonUtil;
import com.github.gwtbootstrap.client.ui.base.IconAnchor;
import com.github.gwtbootstrap.client.ui.constants.IconType;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.InlineHyperlink;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.Widget;

import de.braretix.onx.appswitcher.shared.model.CoreApp;
import de.braretix.onx.common.presentation.client.ClientFactory;
import de.braretix.onx.common.presentation.client.FieldNameResolver;
import de.braretix.onx.common.presentation.client.LinkUtil;
import de.braretix.onx.common.presentation.client.PreviewManager;
import de.braretix.onx.common.presentation.client.ui.JCIconOnlyAnchor;
import de.braretix.onx.common.shared.model.BadgeField;
import de.braretix.onx.common.shared.util.StringUtil;
import de.braretix.onx.container.presentation.client.EntityUtils;
import de.braretix.onx.container.shared.model.EntityInfo;
import de.braretix.onx.container.shared.model.SearchableId;
import de.braretix.onx.drive.shared.model.DriveDocumentId;
import de.braretix.onx.person.shared.model.PersonTeaserModel;
import de.braretix.onx.searchnew.presentation.client.SearchTrackingInfo;
import de.braretix.onx.searchnew.shared.model.WorkstreamSearchResultBadgeModel;
import de.braretix.onx.workstream.presentation.client.ui.WorkstreamMessageHandler;
import de.braretix.onx.workstream.shared.i18n.WorkstreamConstants;
import de.braretix.onx.workstream.shared.model.WorkstreamMessageId;
import de.braretix.onx.workstream.shared.model.WorkstreamMessageType;
import de.braretix.onx.workstream.shared.model.attachments.Attachment;
import de.braretix.onx.workstream.shared.model.attachments.AttachmentVisitor;
import de.braretix.onx.workstream.shared.model.attachments.DriveDocumentAttachment;
import de.braretix.onx.workstream.shared.model.attachments.ExternalLinkAttachment;
import de.braretix.onx.workstream.shared.model.attachments.ImageAttachment;
import de.braretix.onx.workstream.shared.model.attachments.InternalLinkAttachment;
import de.braretix.onx.workstream.shared.model.attachments.LinkAttachment;
import de.braretix.onx.workstream.shared.model.attachments.MailToLinkAttachment;
import de.braretix.onx.workstream.shared.model.attachments.PollAttachment;
import de.braretix.onx.workstream.shared.model.attachments.VideoLinkAttachment;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class WorkstreamSearchResultBadgePresenter extends BaseSearchResultBadgePresenter {

	/**
	 * Short alias for the workstream texts used by the author detail, the icon tooltip and the
	 * field-name resolver.
	 */
	private static final WorkstreamConstants WORKSTREAM = I18nMediator.WORKSTREAM;

	public WorkstreamSearchResultBadgePresenter(@Nonnull final ClientFactory clientFactory,
			@Nonnull final WorkstreamSearchResultBadgeModel model, final boolean displayPublicationDate,
			final boolean displayParents, final boolean displayContextSwitch, final boolean displayVoting,
			@Nullable final SearchTrackingInfo trackingInformation, @Nullable final String additionalOverlayStyleName) {
		super(clientFactory, displayContextSwitch, displayVoting, model.getId(), trackingInformation, additionalOverlayStyleName);
		setImage(model);
		// When parents are not shown, the parent area is explicitly disabled on the view instead
		// of being left empty.
		if (displayParents) {
			setParent(model.getLinkedProfile(), model.getLinkedEntities());
		} else {
			_view.setParentEnabled(false);
		}
		setLastChangeDate(model.getModifyDate());
		addPublicationDate(displayPublicationDate, model.getPublicationDate());
		// With matches "name", "content" and "comments", the title can draw on name or content,
		// and found-in then lists content and comments but not name.
		final HashMap<String, BadgeField> badgeFieldByName = mapBadgeFieldByName(model.getFoundInFields());
		final BadgeField contentField = badgeFieldByName.get("content");
		final BadgeField titleField = badgeFieldByName.get("name");
		// Removing the name entry after reading it keeps the title match out of the found-in list
		// built on the last line.
		badgeFieldByName.remove("name");
		addContent(model, contentField, titleField);
		// Author is added before attachments, so its details row is added first.
		addAuthor(model);
		addAttachment(model);
		_view.addFoundIn(badgeFieldByName.values(), new WorkstreamFieldNameResolver());
	}

	/**
	 * Assembles the title area: an optional archived marker, then either the highlighted posting
	 * text as a link or a generic "to posting" link, all aimed at the same target token.
	 */
	private void addContent(@Nonnull final WorkstreamSearchResultBadgeModel model, final BadgeField contentField,
			@Nullable final BadgeField titleField) {

		FlowPanel microblogTextWidget = new FlowPanel();
		// postings whose first linked entity belongs to the news app link to the news post view
		String targetHistoryToken = model.getLinkedEntities().stream().findFirst().map(EntityInfo::getApp)
				.filter(CoreApp.NEWS::equals).isPresent() ? LinkUtil.getLinkToNewsPost(model.getId().asString())
						: WorkstreamMessageHandler.token(model.getId());

		String title = model.getName();
		// Title fallback order is model name, then the matched name field, then the matched
		// content field; if none of these is present, the text stays null.
		String displayedPostingText = title != null ? title : titleField != null ? titleField.getContent()
				: contentField != null ? contentField.getContent() : null;

		final Date archiveDate = model.getArchivedDate();
		// Archived postings get an icon link to the same target, followed by a space label for
		// separation.
		if (archiveDate != null) {
			final IconAnchor iconAnchor = EntityUtils.createArchivedIconAndTooltip(archiveDate).createIconAnchor(targetHistoryToken, null);
			microblogTextWidget.add(iconAnchor);
			microblogTextWidget.add(new InlineLabel(" "));
			// Without posting text, the archive icon's title becomes a readable link, and the
			// generic posting link is still added below.
			if (StringUtil.isEmpty(displayedPostingText)) {
				microblogTextWidget.add(new InlineHyperlink(iconAnchor.getTitle(), targetHistoryToken));
			}
		}

		// Always built because it is the fallback widget passed to the view when no posting link
		// exists.
		IconAnchor microblogLink = new IconAnchor();
		microblogLink.setText(I18nMediator.SEARCH.toMicroblogPosting());
		microblogLink.setIcon(IconType.SHARE_ALT);
		microblogLink.setTargetHistoryToken(targetHistoryToken);
		microblogLink.addStyleName("more-link");

		InlineHyperlink posting = null;
		if (!StringUtil.isEmpty(displayedPostingText)) {
			posting = new InlineHyperlink(HTMLUtil.highlightedHtmlEscape(displayedPostingText), targetHistoryToken);
			posting.addStyleName("content");
			microblogTextWidget.add(posting);
		} else {
			microblogTextWidget.add(microblogLink);
		}

		// firstNonNull never fails here because microblogLink is never null; the second argument
		// is the posting link when text existed.
		_view.setTitleWidget(microblogTextWidget, MoreObjects.firstNonNull(posting, microblogLink));
	}

	/**
	 * Lists attachment links separated by ", " under an attachments details row, which is added
	 * only if at least one widget was produced.
	 */
	private void addAttachment(@Nonnull final WorkstreamSearchResultBadgeModel model) {
		final Collection<Attachment> attachments = model.getAttachments();
		final FlowPanel attachmentsPanel = new FlowPanel();
		boolean hadAttachment = false;

		final WorkstreamAttachmentSearchBadgeVisitor workstreamAttachmentSearchBadgeVisitor = new WorkstreamAttachmentSearchBadgeVisitor();
		for(Attachment attachment : attachments) {
			final Optional<? extends Widget> attachmentWidget = attachment.accept(workstreamAttachmentSearchBadgeVisitor);
			if(attachmentWidget.isPresent()) {
				// The separator goes before every shown widget except the first. Skipped
				// attachments add nothing, so image, A, poll, B renders as "A, B".
				if(hadAttachment) {
					attachmentsPanel.add(new InlineLabel(", "));
				}
				attachmentsPanel.add(attachmentWidget.get());
				hadAttachment = true;
			}
		}

		if (hadAttachment) {
			_view.addDetails(I18nMediator.WORKSTREAM.attachments(), attachmentsPanel);
		}
	}

	/**
	 * Returns absent for attachment kinds the badge does not show: images, video links, polls, and
	 * drive documents without an id. All other kinds become a link widget.
	 */
	private static final class WorkstreamAttachmentSearchBadgeVisitor implements AttachmentVisitor<Optional<? extends Widget>> {
		@Override
		public Optional<? extends Widget> visit(final ImageAttachment attachment) {
			return Optional.absent();
		}

		@Override
		public Optional<? extends Widget> visit(final InternalLinkAttachment linkAttachment) {
			final InlineHyperlink link = new InlineHyperlink();
			// Internal links navigate in-app through the history token built from the cleaned URL,
			// not the raw URL.
			link.setTargetHistoryToken(linkAttachment.getUrlCleaned());
			link.setText(linkAttachment.getTitle(I18nMediator.LOCALIZED_MESSAGES));
			return Optional.of(link);
		}

		@Override
		public Optional<? extends Widget> visit(final ExternalLinkAttachment linkAttachment) {
			return visitExternalOrMailToLinkAttachment(linkAttachment);
		}

		@Override
		public Optional<? extends Widget> visit(final VideoLinkAttachment videoLinkAttachment) {
			return Optional.absent();
		}

		@Override
		public Optional<? extends Widget> visit(final MailToLinkAttachment linkAttachment) {
			return visitExternalOrMailToLinkAttachment(linkAttachment);
		}

		@Nonnull
		private Optional<? extends Widget> visitExternalOrMailToLinkAttachment(@Nonnull final LinkAttachment linkAttachment) {
			final Anchor link = new Anchor();
			link.setHref(linkAttachment.getUrl());
			// External and mailto links open in a new browsing context, so the search page stays
			// open.
			link.setTarget("_blank");
			link.setText(linkAttachment.getTitle(I18nMediator.LOCALIZED_MESSAGES));
			return Optional.of(link);
		}

		@Override
		public Optional<? extends Widget> visit(final DriveDocumentAttachment attachment) {
			final DriveDocumentId documentId = attachment.getId();
			// Without a document id no preview link can be built, so the attachment is skipped.
			if(documentId == null) {
				return Optional.absent();
			}
			final InlineHyperlink link = new InlineHyperlink(attachment.getName(),
					PreviewManager.getPreviewLinkForCurrentLocation(documentId, null));

			return Optional.of(link);
		}

		@Override
		public Optional<? extends Widget> visit(final PollAttachment pollAttachment) {
			return Optional.absent();
		}
	}

	/**
	 * The author row appears only when the model has an author, and it shows a profile link with a
	 * popup.
	 */
	private void addAuthor(@Nonnull final WorkstreamSearchResultBadgeModel model) {
		PersonTeaserModel author = model.getAuthor();
		if (author != null) {
			_view.addDetails(WORKSTREAM.author(), PersonUtil.profileLink(author, _clientFactory, PersonUtil.PopupOption.WITH_POPUP));
		}
	}

	/**
	 * The icon always links to the workstream message token, even for postings whose title links
	 * to the news view.
	 */
	private void setIcon(@Nonnull final IconType iconType, @Nonnull final WorkstreamMessageId id) {
		final JCIconOnlyAnchor icon = new JCIconOnlyAnchor(iconType, WorkstreamMessageHandler.token(id));
		icon.addStyleName("action");
		icon.addStyleName("badgeIcon");
		icon.addStyleName("app-news-color");

		icon.setTitle(WORKSTREAM.microblogPosting());
		_view.setIconWidget(icon);
	}

	private void setImage(@Nonnull final WorkstreamSearchResultBadgeModel model) {
		// Only microblog postings get an icon; other message types leave the icon slot unset.
		if (WorkstreamMessageType.MICROBLOG_POSTING.equals(model.getWorkstreamMessageType())) {
			setIcon(model.getIcon(), model.getId());
		}
	}

	/**
	 * Labels only the comments, url_links and url_labels fields. Every other name, including
	 * content, resolves to the empty string.
	 */
	private static class WorkstreamFieldNameResolver implements FieldNameResolver {
		@Override
		public String resolveFieldName(final BadgeField field) {
			if ("comments".equals(field.getName())) {
				return I18nMediator.COMMENTS.commentLabel();
			} else if ("url_links".equals(field.getName())) {
				return WORKSTREAM.url();
			} else if ("url_labels".equals(field.getName())) {
				return WORKSTREAM.attachments();
			}
			return "";
		}
	}
}
