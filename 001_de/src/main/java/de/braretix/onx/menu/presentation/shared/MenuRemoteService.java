/*
 * Declares the GWT RPC contract for menu data, bound to the /menu path, along with two fixed
 * action sets. SYSTEM_FUNCTION_ACTIONS takes every action in SUPER_ADMIN_PANEL_ACTIONS and adds
 * two more, so it holds fourteen actions and contains the panel set. Interface fields are
 * initialized in declaration order, so the panel set must stay declared before the set built from
 * it. Both sets are immutable, and Guava's builder drops an added action that is already present.
 */
package de.braretix.onx.menu.presentation.shared;

import com.ellebex.toro.common.shared.model.ServiceException;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.gwt.user.client.rpc.RemoteService;

import de.braretix.onx.common.shared.model.action.Action;
import de.braretix.onx.common.shared.model.action.StaticAction;
import de.braretix.onx.container.shared.model.EntityType;
import de.braretix.onx.container.shared.model.ItemId;
import de.braretix.onx.container.shared.model.MenuCreateEntityInfo;
import de.braretix.onx.menu.presentation.shared.model.FrontendMenuLinkDefinition;
import de.braretix.onx.menu.presentation.shared.model.FrontendWorkstreamReadEntries;
import de.braretix.onx.menu.presentation.shared.model.ProfileMenu;
import de.braretix.onx.workstream.shared.model.WorkstreamReadClientModel;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.gwtwidgets.server.spring.GWTRequestMapping;

/**
 * Remote service to retrieve the menu for a user.
 */
@ParametersAreNonnullByDefault
@GWTRequestMapping(MenuRemoteService.URL)
public interface MenuRemoteService extends RemoteService {
    /**
     * The GWTRequestMapping annotation on this interface reads this constant, so changing the
     * value changes the path the service is bound under.
     */
    String URL = "/menu";

    /**
     * the actions that grant full control panel access.
     */
    public static final ImmutableSet<Action> SUPER_ADMIN_PANEL_ACTIONS = ImmutableSet.of(
        StaticAction.ADMIN_SYSTEM_ADMINISTRATION,
        StaticAction.ADMIN_FLUSH_CACHE,
        StaticAction.ADMIN_RELOAD_CONFIG,
        StaticAction.ADMIN_CSV_EXPORT,
        StaticAction.ADMIN_SEARCH_REINDEX,
        StaticAction.ADMIN_IMPORT_EXTERNAL_PERSONS,
        StaticAction.ADMIN_VISIBILITY_REINDEX,
        StaticAction.ADMIN_SYNC_JABBER_CONTACTS,
        StaticAction.ADMIN_KAFKA_ADMIN,
        StaticAction.ADMIN_SEARCH_LTR_ADMIN,
        StaticAction.ADMIN_MIGRATE_NOTIFICATIONS,
        StaticAction.ADMIN_EXPORT_MEMBER_GROUPS
    );
    /**
     * actions that grant access to system functions.
     */
    public static final ImmutableSet<Action> SYSTEM_FUNCTION_ACTIONS = ImmutableSet.<Action>builder()
        .addAll(SUPER_ADMIN_PANEL_ACTIONS)
        .add(StaticAction.ADMIN_MODIFY_DEFAULT_DESIGN, StaticAction.ADMIN_MANAGE_TENANTS)
        .build();

    /**
     * Annotated as never returning null, so having no links has to come back as an empty immutable
     * list.
     */
    @Nonnull
    ImmutableList<FrontendMenuLinkDefinition> getPageMyEntityContentLinks();

    /**
     * What the page menu's create button offers the caller: the entity types they may create.
     */
    @Nonnull
    MenuCreateEntityInfo getPageMenuCreateEntityInfo();
}
