/*
 * Renders one search result as a badge built from a UiBinder template and passes user actions on
 * to its Presenter. The presenter fills the slots for icon, title, parent, last change, option and
 * context switch. It also feeds field texts into two overlays: the details overlay, which opens
 * with a delay from the title, and the found-in overlay, which opens from a "found in" label shown
 * only once found-in data arrives. Clicks on the icon or title select the result, the vote icons
 * cast up- or down-votes, and setVoted restyles the icons to show an existing vote.
 */
package de.braretix.onx.searchnew.presentation.client.ui;

import com.ellebex.toro.client.mediator.I18nMediator;
import com.ellebex.toro.common.presentation.ui.HTMLUtil;
import com.ellebex.toro.common.shared.i18n.SearchConstants;
import com.github.gwtbootstrap.client.ui.base.IconAnchor;
import com.github.gwtbootstrap.client.ui.constants.IconType;
import com.google.common.collect.ImmutableList;
import com.google.gwt.aria.client.Roles;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.uibinder.client.UiTemplate;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;

import de.braretix.onx.common.presentation.client.ClientFactory;
import de.braretix.onx.common.presentation.client.FieldNameResolver;
import de.braretix.onx.common.shared.model.BadgeField;
import de.braretix.onx.searchnew.presentation.client.SearchClientFactory;

import java.util.Collection;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class SearchResultBadgeViewImpl extends Composite implements SearchResultBadgeView {

    private static final SearchResultBadgeViewImplUIBinder UI_BINDER = GWT.create(SearchResultBadgeViewImplUIBinder.class);

    @UiField
    Panel _container;

    @UiField
    SimplePanel _iconPanel;

    @UiField
    SimplePanel _title;

    @UiField
    SimplePanel _parent;

    @UiField
    SimplePanel _lastChange;

    @UiField
    SimplePanel _foundIn;

    @UiField
    SimplePanel _optionPanel;

    @UiField
    SimplePanel _contextSwitchPanel;

    @UiField
    HTMLPanel _votingPanel;

    @UiField
    IconAnchor _voteDownIcon;

    @UiField
    IconAnchor _voteUpIcon;

    /**
     * Two separate overlay instances that collect field-name/value rows: plain detail rows go to
     * _detailsOverlay and matched-field rows to _foundInOverlay.
     */
    private final SearchBadgeOverlayView _foundInOverlay;
    private final SearchBadgeOverlayView _detailsOverlay;

    private final Presenter _presenter;
    /**
     * Kept so that a later setIconWidget or setTitleWidget call can detach the click handler from
     * the previous widget before attaching one to the new widget.
     */
    private HandlerRegistration _iconSelectHandlerRegistration;
    private HandlerRegistration _titleSelectHandlerRegistration;
	private final ClientFactory _clientFactory;

    public SearchResultBadgeViewImpl(final ClientFactory clientFactory, final Presenter presenter, final boolean hasContextSwitch, final boolean displayVotingColumn,
            @Nullable final String additionalOverlayStyleName) {
        _presenter = presenter;
        _clientFactory = clientFactory;

        final SearchClientFactory searchClientFactory = clientFactory.searchFactory();

        // Both overlays are created before initWidget and receive the same optional extra style
        // name.
        _foundInOverlay = searchClientFactory.createSearchBadgeOverlayView(additionalOverlayStyleName);
        _detailsOverlay = searchClientFactory.createSearchBadgeOverlayView(additionalOverlayStyleName);

        // createAndBindUi fills every @UiField, so none of the template fields can be used before
        // this call.
        initWidget(UI_BINDER.createAndBindUi(this));

        // Gives the badge container the ARIA article role, so assistive technologies treat each
        // result as its own article.
        Roles.getArticleRole().set(_container.getElement());

        // These flags are applied once at construction, and nothing in this class changes either
        // panel's visibility later.
        _contextSwitchPanel.setVisible(hasContextSwitch);
        _votingPanel.setVisible(displayVotingColumn);
    }

    @UiHandler("_voteDownIcon")
    void onDownVote(final ClickEvent event) {
        _presenter.onResultVoteDown();
    }

    @UiHandler("_voteUpIcon")
    void onUpVote(final ClickEvent event) {
        _presenter.onResultVoteUp();
    }

    @Override
    public Widget asWidget() {
        return this;
    }

    @Override
    public void setIconWidget(final Widget icon) {
        // The registration is null on the first call; after that, the old widget's select handler
        // is removed so a replaced icon no longer selects the result.
        if (_iconSelectHandlerRegistration != null) {
            _iconSelectHandlerRegistration.removeHandler();
        }
        _iconSelectHandlerRegistration = addOnSelectHandler(icon);
        _iconPanel.setWidget(icon);
    }

    @Override
    public void setTitleWidget(final Widget title) {
        // The title widget also serves as the target that opens the details overlay.
        setTitleWidget(title, title);
    }

    private HandlerRegistration addOnSelectHandler(final Widget widget) {
        return addClickEvent(widget, e -> _presenter.onSelectResult());
    }

    /**
     * A widget that implements HasClickHandlers wires the click itself. Any other widget must
     * first sink ONCLICK, because GWT only dispatches DOM events a widget has sunk; the handler is
     * then registered for ClickEvent directly.
     */
    private HandlerRegistration addClickEvent(final Widget widget, final ClickHandler handler) {
        if (widget instanceof HasClickHandlers) {
            return ((HasClickHandlers) widget).addClickHandler(handler);
        } else {
            widget.sinkEvents(Event.ONCLICK);
            return widget.addHandler(handler, ClickEvent.getType());
        }
    }

    @Override
    public void setTitleWidget(final Widget title, final Widget overlayTarget) {
        if (_titleSelectHandlerRegistration != null) {
            _titleSelectHandlerRegistration.removeHandler();
        }
        _titleSelectHandlerRegistration = addOnSelectHandler(title);
        _title.setWidget(title);
        // Hooks the details overlay's delayed opening to overlayTarget and passes the title panel
        // along. The select handler stays on the title, so the click area and the overlay trigger
        // can be different widgets.
        _detailsOverlay.applyDelayedOpenHandler(overlayTarget, _title);
    }

    @Override
    public void setParentWidget(final Widget subtitle) {
        _parent.setWidget(subtitle);
    }

    @Override
    public void setOptionIcon(final Widget option) {
        _optionPanel.setWidget(option);
    }

    @Override
    public void setLastChangeWidget(final Widget lastChange) {
        _lastChange.setWidget(lastChange);
    }

    @Override
    public void addDetails(final String fieldname, final String text) {
        // SafeHtmlUtils.fromTrustedString does no escaping of its own, so the text goes through
        // HTMLUtil.htmlEscape first and appears literally; for example, "<b>" is shown as text
        // rather than markup.
        _detailsOverlay.add(fieldname, SafeHtmlUtils.fromTrustedString(HTMLUtil.htmlEscape(text)));
    }

    @Override
    public void addFoundInAndDetails(final String fieldname, final String originText, final BadgeField highlightedField) {
        // The details overlay always receives the origin text. Only a non-null highlightedField
        // also adds a found-in row, built by merging that field's content as highlighting into the
        // origin text, and reveals the found-in label.
        _detailsOverlay.add(fieldname, HTMLUtil.highlightedHtmlEscape(originText));

        if (highlightedField != null) {
            setHasFoundInData(true);
            _foundInOverlay.add(fieldname, HTMLUtil.mergeHighlighting(originText, ImmutableList.of(highlightedField.getContent())));
        }
    }

    @Override
    public void addDetails(final String fieldname, final Widget widget) {
        _detailsOverlay.add(fieldname, widget);
    }

    @Override
    public void addDetails(final Collection<BadgeField> badgeFields, final FieldNameResolver fieldNameResolver) {
        // A null or empty collection adds nothing. Each field's display name comes from the
        // resolver, and its content passes through highlightedHtmlEscape.
        if ((badgeFields != null) && !badgeFields.isEmpty()) {
            for (final BadgeField field : badgeFields) {
                _detailsOverlay.add(fieldNameResolver.resolveFieldName(field), HTMLUtil.highlightedHtmlEscape(field.getContent()));
            }
        }
    }

    @Override
    public void addFoundIn(final Collection<BadgeField> badgeFields, final FieldNameResolver fieldNameResolver) {
        // The found-in label appears only when at least one field is present, so a null or empty
        // collection leaves the found-in slot as it was.
        if ((badgeFields != null) && !badgeFields.isEmpty()) {
            setHasFoundInData(true);
            for (final BadgeField field : badgeFields) {
                _foundInOverlay.add(fieldNameResolver.resolveFieldName(field), HTMLUtil.highlightedHtmlEscape(field.getContent()));
            }
        }
    }

    /**
     * When true, a new localized "found in" label replaces whatever is in the slot and is wired to
     * open the found-in overlay; when false, the slot is cleared.
     */
    private void setHasFoundInData(final boolean hasFoundInData) {
        if (hasFoundInData) {
            final Label label = new Label(I18nMediator.SEARCH.foundIn());
            _foundIn.setWidget(label);
            _foundInOverlay.applyDelayedOpenHandler(label, _foundIn);
        } else {
            _foundIn.clear();
        }
    }

    @Override
    public void setContextSwitchWidget(final Widget contextSwitch) {
        _contextSwitchPanel.add(contextSwitch);
    }

    @Override
    public void setParentEnabled(final boolean enabled) {
        // Only shows or hides the parent slot; content set through setParentWidget stays in place.
        _parent.setVisible(enabled);
    }

    /**
     * A voted icon is shown with the "voted" class. An unvoted icon is hidden and carries the
     * hover-color class instead.
     */
    private void updateVotedStyle(final IconAnchor voteIcon, final boolean voted) {
        voteIcon.setVisible(voted);
        voteIcon.setStyleName("voted", voted);
        voteIcon.setStyleName("j-notification-hover-color", !voted);
    }

    @Override
    public void setVoted(final boolean positiveVote) {
        // For example, with positiveVote true the thumbs-up icon becomes visible with "voted", the
        // thumbs-down icon is hidden, and only the up icon gets its icon and "already voted up"
        // tooltip. With false, the same happens for the down icon.
        final SearchConstants searchConstants = _clientFactory.localizedMessages().searchConstants();

        updateVotedStyle(_voteUpIcon, positiveVote);
        updateVotedStyle(_voteDownIcon, !positiveVote);
        if (positiveVote) {
            _voteUpIcon.setIcon(IconType.THUMBS_UP);
            _voteUpIcon.setTitle(searchConstants.alreadyVotedUpSearchResult());
        } else {
            _voteDownIcon.setIcon(IconType.THUMBS_DOWN);
            _voteDownIcon.setTitle(searchConstants.alreadyVotedDownSearchResult());
        }
    }

    @UiTemplate("templates/SearchResultBadgeViewImpl.ui.xml")
    interface SearchResultBadgeViewImplUIBinder extends
    UiBinder<HTMLPanel, SearchResultBadgeViewImpl> {
    }
}
