/*
 * Stand-in for the GWT-RPC serializers of Guava's immutable maps, which guava-gwt no longer ships
 * (Guava types can't be sent over GWT-RPC since Guava 30): written from its callers, the web app's
 * GWT-RPC interfaces that name an ImmutableMap (001_de EntityController.getInfoMapByIds). GWT-RPC
 * finds it by its name beside the class it writes: the map's size, then its keys and values in turn.
 */
package com.google.common.collect;

import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gwt.user.client.rpc.SerializationException;
import com.google.gwt.user.client.rpc.SerializationStreamReader;
import com.google.gwt.user.client.rpc.SerializationStreamWriter;
import com.google.gwt.user.client.rpc.core.java.util.Map_CustomFieldSerializerBase;

public final class RegularImmutableMap_CustomFieldSerializer {

  private RegularImmutableMap_CustomFieldSerializer() {
  }

  public static ImmutableMap<Object, Object> instantiate(final SerializationStreamReader reader)
      throws SerializationException {
    // keeps the order in which the entries were written
    final Map<Object, Object> entries = new LinkedHashMap<>();
    Map_CustomFieldSerializerBase.deserialize(reader, entries);
    return ImmutableMap.copyOf(entries);
  }

  /** The entries were read by {@link #instantiate}. */
  public static void deserialize(final SerializationStreamReader reader, final ImmutableMap<?, ?> map) {
  }

  public static void serialize(final SerializationStreamWriter writer, final ImmutableMap<?, ?> map)
      throws SerializationException {
    Map_CustomFieldSerializerBase.serialize(writer, map);
  }
}
