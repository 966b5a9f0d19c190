/*
 * Holds one named setting with its default text and the listeners that fireSuperopertyChange
 * calls, each with this property; the current value itself is kept elsewhere.
 */
package com.ellebex.superoperty;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * One setting of the installation: its name, its default, and the listeners told when its value
 * changes.
 */
@ParametersAreNonnullByDefault
public class Property {

  private final String _name;
  private final String _defaultValue;
  /**
   * A copy-on-write list, so firing needs no lock, and a listener added while the others are being
   * called is left out of that round.
   */
  private final List<SuperopertyChangeListener> _listeners = new CopyOnWriteArrayList<>();

  public Property(final String name, final String defaultValue) {
    _name = name;
    _defaultValue = defaultValue;
  }

  @Nonnull
  public String getName() {
    return _name;
  }

  @Nonnull
  public String getDefaultValue() {
    return _defaultValue;
  }

  public void addSuperopertyChangeListener(final SuperopertyChangeListener listener) {
    _listeners.add(listener);
  }

  public void fireSuperopertyChange() {
    _listeners.forEach(listener -> listener.superopertyChange(this));
  }
}
