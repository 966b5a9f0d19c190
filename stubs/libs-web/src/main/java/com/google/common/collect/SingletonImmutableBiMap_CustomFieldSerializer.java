/*
 * Stand-in for the GWT-RPC serializer of Guava's one-entry immutable map (ImmutableMap.of(k, v) and
 * a copy of a one-entry map are a SingletonImmutableBiMap), which guava-gwt no longer ships: written
 * as RegularImmutableMap_CustomFieldSerializer (see there), in the same form.
 */
package com.google.common.collect;

import com.google.gwt.user.client.rpc.SerializationException;
import com.google.gwt.user.client.rpc.SerializationStreamReader;
import com.google.gwt.user.client.rpc.SerializationStreamWriter;

public final class SingletonImmutableBiMap_CustomFieldSerializer {

  private SingletonImmutableBiMap_CustomFieldSerializer() {
  }

  public static ImmutableMap<Object, Object> instantiate(final SerializationStreamReader reader)
      throws SerializationException {
    return RegularImmutableMap_CustomFieldSerializer.instantiate(reader);
  }

  public static void deserialize(final SerializationStreamReader reader, final ImmutableMap<?, ?> map) {
  }

  public static void serialize(final SerializationStreamWriter writer, final ImmutableMap<?, ?> map)
      throws SerializationException {
    RegularImmutableMap_CustomFieldSerializer.serialize(writer, map);
  }
}
