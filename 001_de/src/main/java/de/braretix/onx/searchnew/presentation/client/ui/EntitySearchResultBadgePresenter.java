/*
 * Builds the search-result badge for an entity: a title link with a preview popup, optional
 * linked-entity parents, the last change date, an action menu, a logo linking to the entity
 * overview and the found-in labels. Found-in fields are grouped by name before they reach the
 * view. Their labels come from a resolver that depends on the entity type.
 */
package de.braretix.onx.searchnew.presentation.client.ui;

import com.ellebex.toro.client.mediator.I18nMediator;
import com.google.gwt.user.client.ui.Widget;

import de.braretix.onx.common.presentation.client.ClientFactory;
import de.braretix.onx.common.presentation.client.FieldNameResolver;
import de.braretix.onx.common.presentation.client.ui.JCEntityBadgeActionPopupPanel;
import de.braretix.onx.common.shared.model.BadgeField;
import de.braretix.onx.common.shared.model.attributes.DynamicAttributeId;
import de.braretix.onx.common.shared.model.attributes.EntityDynamicAttributesUtil;
import de.braretix.onx.components.presentation.client.ui.AnchorPanel;
import de.braretix.onx.container.presentation.client.EntityUtils;
import de.braretix.onx.container.presentation.client.PreviewPopupUtil;
import de.braretix.onx.container.presentation.client.ui.EntityLogoCreator;
import de.braretix.onx.container.presentation.client.ui.EntityOverviewHandler;
import de.braretix.onx.container.shared.i18n.EntityConstants;
import de.braretix.onx.container.shared.model.EntityType;
import de.braretix.onx.searchnew.presentation.client.SearchTrackingInfo;
import de.braretix.onx.searchnew.shared.model.EntitySearchResultBadgeModel;

import java.util.HashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class EntitySearchResultBadgePresenter extends BaseSearchResultBadgePresenter {

    public EntitySearchResultBadgePresenter(
            @Nonnull ClientFactory clientFactory,
            @Nonnull EntitySearchResultBadgeModel model, boolean displayParents,
            boolean withContextSwitch, boolean displayVote, @Nullable SearchTrackingInfo searchTrackingInfo, @Nullable String additionalOverlayStyleName) {
        super(clientFactory, withContextSwitch, displayVote, model.getId(), searchTrackingInfo, additionalOverlayStyleName);

        // title
        _view.setTitleWidget(PreviewPopupUtil.attachEntityPreviewPopup(
                EntityUtils.createBadgeEntityNameLinkOrLabel(model, null, true), model.getId()));

        // set parents
        if (displayParents) {
            // Parents come from the model's linked entities instead of a single parent item.
            this.setParent(null, model.getLinkedEntities());
        } else {
            this._view.setParentEnabled(false);
        }

        // last change date
        this.setLastChangeDate(model.getModifyDate());


        // The popup is built from the model and client factory, and only its action panel is
        // placed in the view as the option icon.
        JCEntityBadgeActionPopupPanel actionPopupPanel = new JCEntityBadgeActionPopupPanel(model, clientFactory);
        _view.setOptionIcon(actionPopupPanel.getActionPanel());

        // logo
        this.setImage(model);

        // Keyed by field name, so only one field per name is passed on. The values then follow
        // HashMap iteration order, not the model's order.
        HashMap<String, BadgeField> foundInByName = mapBadgeFieldByName(model.getFoundInFields());

        // A new resolver is created per badge because its labels depend on this entity's type.
        _view.addFoundIn(foundInByName.values(),
                new EntityFieldNameResolver(model.getType(), clientFactory));

    }

    /**
     * The logo creator calls wrap with the raw logo, which puts it inside an anchor to the entity
     * overview and sets that anchor as the icon. Afterwards the widget returned by create gets the
     * type tooltip and is set as the icon again, so the final icon is whatever create returned.
     * The tooltip is added only when the type is non-null.
     */
    protected void setImage(@Nonnull final EntitySearchResultBadgeModel model) {
        final Widget logo = new EntityLogoCreator() {
            @Override
            protected Widget wrap(final Widget logo) {
                final AnchorPanel logoLink = new AnchorPanel();
                logoLink.setTargetHistoryToken(EntityOverviewHandler.token(model.getId()));
                logoLink.add(logo);
                EntitySearchResultBadgePresenter.this._view.setIconWidget(logoLink);
                return logoLink;
            }
        }.create(model, false);
        final EntityType type = model.getType();
        if (type != null) {
            final EntityConstants entityConstants = I18nMediator.getEntityConstantsByEntityType(type);
            logo.setTitle(entityConstants.entity(type));
        }
        _view.setIconWidget(logo);
    }

    /**
     * Exposes the inherited view so callers can attach the finished badge.
     */
    @Override
    public SearchResultBadgeView getView() {
        return _view;
    }

    /**
     * Holds the entity type and client factory, because both the type-specific labels and the
     * dynamic attribute lookup need them.
     */
    private static final class EntityFieldNameResolver implements FieldNameResolver {

        private final EntityType _entityType;
        private final ClientFactory _clientFactory;

        private EntityFieldNameResolver(@Nonnull EntityType type, @Nonnull ClientFactory clientFactory) {
            _entityType = type;
            _clientFactory = clientFactory;
        }

        @Override
        public String resolveFieldName(BadgeField field) {
            // Fixed field names are checked first, so a fixed name like "tags" never reaches the
            // dynamic-attribute lookup. Names matching nothing give an empty string.
            if ("description".equals(field.getName())) {
                return I18nMediator.getEntityConstantsByEntityType(_entityType).infoWidgetComponent();
            } else if ("tags".equals(field.getName())) {
                return I18nMediator.getEntityConstantsByEntityType(_entityType).tags();
            } else if ("content".equals(field.getName())) {
                return I18nMediator.WIKI_EDITOR.wikiEditor();
            } else if ("location".equals(field.getName())) {
                return I18nMediator.getEntityConstantsByEntityType(_entityType).location();
            } else if ("Multiwiki".equals(field.getName())) {
                return I18nMediator.MULTI_WIKI.multiWiki();
            } else if (EntityDynamicAttributesUtil.isEntityDynamicAttribute(field.getName())) {
                // The attribute id is derived from the field name together with the entity type.
                // Its localized name then comes from that type's dynamic attribute messages.
                final DynamicAttributeId attributeId = EntityDynamicAttributesUtil.getAttributeIdFromFieldName(field.getName(), _entityType);
                return _clientFactory.entityFactory().getDynamicAttributeMessages(_entityType, attributeId).name(attributeId);
            } else {
                return "";
            }
        }
    }

}
