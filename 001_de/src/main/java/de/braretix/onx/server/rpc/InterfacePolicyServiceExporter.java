package de.braretix.onx.server.rpc;

import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.servlet.http.HttpServletRequest;

import org.gwtwidgets.server.spring.GWTRPCServiceExporter;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AssignableTypeFilter;
import org.springframework.core.type.filter.RegexPatternTypeFilter;
import org.springframework.util.ClassUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.gwt.user.client.rpc.IncompatibleRemoteServiceException;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.google.gwt.user.client.rpc.RpcTokenException;
import com.google.gwt.user.server.rpc.SerializationPolicy;
import com.google.gwt.user.server.rpc.impl.StandardSerializationPolicy;

/**
 * gwt-sl's exporter that takes the serialization policy of the compiled GWT client (its
 * &lt;strong name&gt;.gwt.rpc file) when there is one, and else the types that the service
 * interfaces name in their signatures, with their fields' types: the types a client of these
 * interfaces can send and receive, and their subtypes in the web app's packages and Guava's with a
 * custom field serializer (as the GWT compiler would find them). GWT's own fallback would take only
 * IsSerializable types.
 */
@ParametersAreNonnullByDefault
class InterfacePolicyServiceExporter extends GWTRPCServiceExporter {

  private static final long serialVersionUID = 1L;

  private static final String[] PROJECT_PACKAGES = {"com.ellebex", "de.braretix"};
  private static final String CUSTOM_FIELD_SERIALIZER = "_CustomFieldSerializer";
  private static final Logger LOG = LoggerFactory.getLogger(InterfacePolicyServiceExporter.class);
  private static final List<Class<?>> JRE_COLLECTIONS = List.of(ArrayList.class, java.util.LinkedList.class,
      java.util.HashSet.class, java.util.LinkedHashSet.class, java.util.TreeSet.class, HashMap.class,
      java.util.LinkedHashMap.class, java.util.TreeMap.class);

  private volatile SerializationPolicy _interfacePolicy;

  /** It runs as a controller, not in a servlet container, so it has no servlet config to log through. */
  @Override
  public void log(final String message) {
    LOG.info(message);
  }

  @Override
  public void log(final String message, final Throwable failure) {
    LOG.warn(message, failure);
  }

  @Override
  protected SerializationPolicy doGetSerializationPolicy(final HttpServletRequest request, final String moduleBaseURL,
      final String strongName) {
    // The compiled client's policy file wins whenever the server can load it.
    final SerializationPolicy clientPolicy = super.doGetSerializationPolicy(request, moduleBaseURL, strongName);
    if (clientPolicy != null) {
      return clientPolicy;
    }
    // Two first calls at once may both build the policy; the last write stays.
    if (_interfacePolicy == null) {
      _interfacePolicy = interfacePolicy(serviceInterfaces);
    }
    return _interfacePolicy;
  }

  @Nonnull
  static SerializationPolicy interfacePolicy(final Class<?>[] serviceInterfaces) {
    // Seeded with what the RPC protocol itself may carry besides the services' types: strings,
    // Boolean, Integer, Long and GWT's two RPC failures.
    final Deque<Type> todo = new ArrayDeque<>(List.of(String.class, Boolean.class, Integer.class, Long.class,
        IncompatibleRemoteServiceException.class, RpcTokenException.class));
    for (Class<?> serviceInterface : serviceInterfaces) {
      for (Method method : serviceInterface.getMethods()) {
        todo.add(method.getGenericReturnType());
        todo.addAll(Arrays.asList(method.getGenericParameterTypes()));
        // Declared exceptions go to the client too.
        todo.addAll(Arrays.asList(method.getExceptionTypes()));
      }
    }
    // Class to instantiable: true for concrete classes, false for interfaces and abstract ones,
    // which may only stand as declared types.
    final Map<Class<?>, Boolean> whitelist = new HashMap<>();
    final List<Class<?>> candidates = serializableTypes();
    while (!todo.isEmpty()) {
      final Type type = todo.pop();
      // Generic types are broken down into raw classes, arguments and bounds; a wildcard's lower
      // bounds are not followed.
      if (type instanceof ParameterizedType) {
        todo.add(((ParameterizedType) type).getRawType());
        todo.addAll(Arrays.asList(((ParameterizedType) type).getActualTypeArguments()));
      } else if (type instanceof WildcardType) {
        todo.addAll(Arrays.asList(((WildcardType) type).getUpperBounds()));
      } else if (type instanceof TypeVariable) {
        todo.addAll(Arrays.asList(((TypeVariable<?>) type).getBounds()));
      } else if (type instanceof GenericArrayType) {
        todo.add(((GenericArrayType) type).getGenericComponentType());
      } else if (type instanceof Class) {
        addClass((Class<?>) type, whitelist, todo);
      }
      // Once the queue runs dry, subtypes of known types are queued; the loop ends when a round
      // finds none. JRE types are left out as supertypes, or Serializable alone would admit every
      // scanned class.
      if (todo.isEmpty()) {
        // what a client can hold where these types are named: their subtypes in the web app and Guava
        candidates.stream().filter(candidate -> !whitelist.containsKey(candidate) && whitelist.keySet().stream()
            .anyMatch(known -> !known.getName().startsWith("java.") && known.isAssignableFrom(candidate)))
            .forEach(todo::add);
      }
    }
    // One whitelist serves both directions: what a client may send, it may also receive. No type
    // ids are given.
    return new StandardSerializationPolicy(whitelist, whitelist, new HashMap<>());
  }

  /** The web app's GWT-serializable classes, and Guava's that have a custom field serializer. */
  @Nonnull
  private static List<Class<?>> serializableTypes() {
    // Spring's default candidate check rejects interfaces and abstract classes; here they count,
    // as long as the class is top-level or static nested.
    final ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false) {
      @Override
      protected boolean isCandidateComponent(final AnnotatedBeanDefinition definition) {
        return definition.getMetadata().isIndependent();
      }
    };
    scanner.addIncludeFilter(new AssignableTypeFilter(java.io.Serializable.class));
    scanner.addIncludeFilter(new AssignableTypeFilter(IsSerializable.class));
    final List<BeanDefinition> definitions = new ArrayList<>();
    for (String projectPackage : PROJECT_PACKAGES) {
      definitions.addAll(scanner.findCandidateComponents(projectPackage));
    }
    // Guava's classes are found by their custom field serializers instead, e.g.
    // ImmutableList_CustomFieldSerializer stands for ImmutableList.
    scanner.resetFilters(false);
    scanner.addIncludeFilter(new RegexPatternTypeFilter(Pattern.compile(".*" + CUSTOM_FIELD_SERIALIZER)));
    definitions.addAll(scanner.findCandidateComponents("com.google.common"));
    final List<Class<?>> types = new ArrayList<>();
    for (BeanDefinition definition : definitions) {
      // Stripping the suffix turns a serializer's name into the name of the class it serializes.
      types.add(ClassUtils.resolveClassName(definition.getBeanClassName().replace(CUSTOM_FIELD_SERIALIZER, ""),
          InterfacePolicyServiceExporter.class.getClassLoader()));
    }
    return types;
  }

  private static void addClass(final Class<?> type, final Map<Class<?>, Boolean> whitelist, final Deque<Type> todo) {
    if (type.isArray()) {
      // An array is followed to its component type; the array class itself gets no entry.
      todo.add(type.getComponentType());
      return;
    }
    // a collection interface is sent as one of the JRE's usual implementations
    if (type.isInterface()) {
      // For example, List brings ArrayList and LinkedList; Map brings HashMap, LinkedHashMap and
      // TreeMap.
      JRE_COLLECTIONS.stream().filter(type::isAssignableFrom).forEach(todo::add);
    }
    // Seen types stop here, which ends cycles between types that refer to each other.
    if (type.isPrimitive() || whitelist.containsKey(type)
        || !(java.io.Serializable.class.isAssignableFrom(type) || IsSerializable.class.isAssignableFrom(type))) {
      return;
    }
    whitelist.put(type, !type.isInterface() && !Modifier.isAbstract(type.getModifiers()));
    // An enum's superclass and fields are not followed.
    if (type.isEnum()) {
      return;
    }
    // Object is not Serializable, so the climb stops below it.
    if (type.getSuperclass() != null) {
      todo.add(type.getSuperclass());
    }
    // the JRE's types are written by GWT's own serializers, not field by field
    if (type.getName().startsWith("java.")) {
      return;
    }
    for (Field field : type.getDeclaredFields()) {
      // Static and transient fields are not sent. The generic type keeps its arguments, so a
      // List<Foo> field queues Foo.
      if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())) {
        todo.add(field.getGenericType());
      }
    }
  }
}
