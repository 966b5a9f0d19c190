/*
 * Stand-in for the GWT-RPC serializers of Guava's immutable lists, which guava-gwt no longer ships
 * (Guava types can't be sent over GWT-RPC since Guava 30): written from its callers, the web app's
 * GWT-RPC interfaces that name an ImmutableList (001_de MenuRemoteService). GWT-RPC finds it by its
 * name beside the class it writes: the list's size, then its elements.
 */
package com.google.common.collect;

import java.util.ArrayList;
import java.util.List;

import com.google.gwt.user.client.rpc.SerializationException;
import com.google.gwt.user.client.rpc.SerializationStreamReader;
import com.google.gwt.user.client.rpc.SerializationStreamWriter;
import com.google.gwt.user.client.rpc.core.java.util.Collection_CustomFieldSerializerBase;

public final class RegularImmutableList_CustomFieldSerializer {

  private RegularImmutableList_CustomFieldSerializer() {
  }

  public static ImmutableList<Object> instantiate(final SerializationStreamReader reader)
      throws SerializationException {
    final List<Object> elements = new ArrayList<>();
    Collection_CustomFieldSerializerBase.deserialize(reader, elements);
    return ImmutableList.copyOf(elements);
  }

  /** The elements were read by {@link #instantiate}. */
  public static void deserialize(final SerializationStreamReader reader, final ImmutableList<?> list) {
  }

  public static void serialize(final SerializationStreamWriter writer, final ImmutableList<?> list)
      throws SerializationException {
    Collection_CustomFieldSerializerBase.serialize(writer, list);
  }
}
