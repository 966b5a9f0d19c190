package de.braretix.onx.menu.presentation.server;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import de.braretix.onx.container.shared.model.MenuCreateEntityInfo;
import de.braretix.onx.menu.presentation.shared.MenuRemoteService;
import de.braretix.onx.menu.presentation.shared.model.FrontendMenuLinkDefinition;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.stereotype.Service;

/**
 * Server side of the menu RPC ({@code /rpc/menu}). The web app keeps no entities and no entity
 * types, so nobody may create one here and no entity has content links.
 */
@Service
@ParametersAreNonnullByDefault
public class MenuRemoteServiceImpl implements MenuRemoteService {

  /**
   * Always empty, for every caller, since no entity here has content links.
   */
  @Override
  public ImmutableList<FrontendMenuLinkDefinition> getPageMyEntityContentLinks() {
    return ImmutableList.of();
  }

  /** No entity type to create and no entity to put it under, whoever asks. */
  @Override
  public MenuCreateEntityInfo getPageMenuCreateEntityInfo() {
    // The set of creatable types is empty, and null stands for no entity to create under.
    return new MenuCreateEntityInfo(ImmutableSet.of(), null);
  }
}
