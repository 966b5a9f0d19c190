/*
 * Stand-in for the GWT-RPC serializer of Guava's one-element immutable set, which guava-gwt no longer
 * ships: written as RegularImmutableSet_CustomFieldSerializer (see there), in the same form.
 */
package com.google.common.collect;

import com.google.gwt.user.client.rpc.SerializationException;
import com.google.gwt.user.client.rpc.SerializationStreamReader;
import com.google.gwt.user.client.rpc.SerializationStreamWriter;

public final class SingletonImmutableSet_CustomFieldSerializer {

  private SingletonImmutableSet_CustomFieldSerializer() {
  }

  public static ImmutableSet<Object> instantiate(final SerializationStreamReader reader)
      throws SerializationException {
    return RegularImmutableSet_CustomFieldSerializer.instantiate(reader);
  }

  public static void deserialize(final SerializationStreamReader reader, final ImmutableSet<?> set) {
  }

  public static void serialize(final SerializationStreamWriter writer, final ImmutableSet<?> set)
      throws SerializationException {
    RegularImmutableSet_CustomFieldSerializer.serialize(writer, set);
  }
}
