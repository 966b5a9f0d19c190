package com.ellebex.toro.client.mediator;

import com.google.gwt.core.client.GWT;

import de.braretix.onx.common.shared.i18n.BasicConstants;
import de.braretix.onx.container.shared.i18n.EntityConstants;
import de.braretix.onx.container.shared.model.EntityType;
import de.braretix.onx.person.shared.i18n.ProfileConstants;
import de.braretix.onx.person.shared.i18n.ProfileMessages;
import de.braretix.onx.workstream.shared.i18n.WorkstreamConstants;

import javax.annotation.Nonnull;

/**
 * The client's texts, in the page's locale (see {@code de.braretix.gwt.i18n.dynamic.client.LocaleInfo}).
 */
public final class I18nMediator {

  public static final WorkstreamConstants WORKSTREAM = GWT.create(WorkstreamConstants.class);

  public static final BasicConstants BASIC_CONSTANTS = GWT.create(BasicConstants.class);

  public static final ProfileConstants PROFILE = GWT.create(ProfileConstants.class);

  public static final ProfileMessages PROFILE_MSG = GWT.create(ProfileMessages.class);

  private static final EntityConstants ENTITY = GWT.create(EntityConstants.class);

  private I18nMediator() {
  }

  /** The texts of the entities; they read the same for every type. */
  @Nonnull
  public static EntityConstants getEntityConstantsByEntityType(final EntityType entityType) {
    return ENTITY;
  }
}
