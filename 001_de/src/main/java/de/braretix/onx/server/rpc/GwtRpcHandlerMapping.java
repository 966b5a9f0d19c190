package de.braretix.onx.server.rpc;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.ParametersAreNonnullByDefault;

import org.gwtwidgets.server.spring.DefaultRPCServiceExporterFactory;
import org.gwtwidgets.server.spring.GWTHandler;
import org.gwtwidgets.server.spring.GWTRequestMapping;
import org.gwtwidgets.server.spring.RPCServiceExporter;
import org.springframework.aop.support.AopUtils;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;

import com.ellebex.toro.common.shared.util.UrlUtil;
import com.google.gwt.user.client.rpc.RemoteService;

/**
 * Serves each RemoteService bean over GWT-RPC at the path of its interface's GWTRequestMapping
 * under {@link UrlUtil#REMOTE_SERVICE_PATH} (POST /toro/rpc/admin, for example), through gwt-sl's
 * exporter: it decodes and encodes the calls with GWT's RPC and holds the response in
 * ServletUtils during the call (the request is Spring's current one).
 */
@Component
@ParametersAreNonnullByDefault
public class GwtRpcHandlerMapping extends GWTHandler {

  public GwtRpcHandlerMapping() {
    // before the static resources' catch-all mapping
    setOrder(1);
    setServiceExporterFactory(new DefaultRPCServiceExporterFactory() {
      @Override
      public RPCServiceExporter create() {
        // Every exported service gets this exporter, which can fall back to a policy built from
        // its interfaces.
        return new InterfacePolicyServiceExporter();
      }
    });
  }

  @Override
  public void afterPropertiesSet() throws Exception {
    final Map<String, Object> mappings = new LinkedHashMap<>();
    for (Object service : obtainApplicationContext().getBeansOfType(RemoteService.class).values()) {
      // The target class, not a proxy's, so the interfaces of an AOP-wrapped bean are found too. A
      // bean with two mapped interfaces is served at both paths.
      for (Class<?> serviceInterface : ClassUtils.getAllInterfacesForClassAsSet(AopUtils.getTargetClass(service))) {
        final GWTRequestMapping mapping = serviceInterface.getAnnotation(GWTRequestMapping.class);
        if (mapping != null) {
          // If two beans map to one path, the later one wins.
          mappings.put(UrlUtil.REMOTE_SERVICE_PATH + mapping.value(), service);
        }
      }
    }
    // Set before super.afterPropertiesSet() so the superclass sees them.
    setMappings(mappings);
    super.afterPropertiesSet();
  }
}
