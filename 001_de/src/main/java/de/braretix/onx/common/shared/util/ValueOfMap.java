package de.braretix.onx.common.shared.util;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * A map whose value of a key is created on the key's first lookup and kept for the later ones.
 */
@ParametersAreNonnullByDefault
public abstract class ValueOfMap<K, V> {

  private final Map<K, V> _values = new HashMap<>();

  @Nonnull
  protected abstract V create(K key);

  @Nonnull
  public V get(final K key) {
    V value = _values.get(key);
    // create runs once per key, provided it returns non-null. Entries are never removed, so the
    // map grows with each distinct key.
    if (value == null) {
      value = create(key);
      _values.put(key, value);
    }
    return value;
  }
}
