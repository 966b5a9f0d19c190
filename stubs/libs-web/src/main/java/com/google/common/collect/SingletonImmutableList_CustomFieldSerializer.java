/*
 * Stand-in for the GWT-RPC serializer of Guava's one-element immutable list, which guava-gwt no
 * longer ships: written as RegularImmutableList_CustomFieldSerializer (see there), in the same form.
 */
package com.google.common.collect;

import com.google.gwt.user.client.rpc.SerializationException;
import com.google.gwt.user.client.rpc.SerializationStreamReader;
import com.google.gwt.user.client.rpc.SerializationStreamWriter;

public final class SingletonImmutableList_CustomFieldSerializer {

  private SingletonImmutableList_CustomFieldSerializer() {
  }

  public static ImmutableList<Object> instantiate(final SerializationStreamReader reader)
      throws SerializationException {
    return RegularImmutableList_CustomFieldSerializer.instantiate(reader);
  }

  public static void deserialize(final SerializationStreamReader reader, final ImmutableList<?> list) {
  }

  public static void serialize(final SerializationStreamWriter writer, final ImmutableList<?> list)
      throws SerializationException {
    RegularImmutableList_CustomFieldSerializer.serialize(writer, list);
  }
}
