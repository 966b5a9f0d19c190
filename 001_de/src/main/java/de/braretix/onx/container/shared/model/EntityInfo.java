package de.braretix.onx.container.shared.model;

import java.io.Serializable;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import de.braretix.onx.appswitcher.shared.model.CoreApp;
import de.braretix.onx.common.shared.model.Teaser;

/**
 * The little that lists and links show of an entity: its id, type, name and the app it belongs to.
 */
@ParametersAreNonnullByDefault
public final class EntityInfo implements Teaser, Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * There is no equals or hashCode here, so two EntityInfo objects compare by identity even with
   * the same id.
   */
  private EntityId _id;

  private EntityType _type;

  private String _name;

  private CoreApp _app;

  /** For GWT serialization. */
  EntityInfo() {
  }

  /**
   * Only name and app may be null. id and type fall under the non-null default but are not checked
   * here.
   */
  public EntityInfo(final EntityId id, final EntityType type, @Nullable final String name, @Nullable final CoreApp app) {
    _id = id;
    _type = type;
    _name = name;
    _app = app;
  }

  @Nonnull
  public EntityId getId() {
    return _id;
  }

  @Nonnull
  public EntityType getType() {
    return _type;
  }

  @CheckForNull
  @Override
  public String getName() {
    return _name;
  }

  /**
   * @return the app the entity belongs to, or null when it belongs to none
   */
  @CheckForNull
  public CoreApp getApp() {
    return _app;
  }
}
