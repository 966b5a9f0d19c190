package de.braretix.onx.server;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.springframework.stereotype.Component;

/**
 * Hands the servlet context's start and end on to the listeners that beans register; a listener
 * registered after the start is told of it at once.
 */
@Component
public class JcServletContextListener implements ServletContextListener {

  private static final List<ServletContextListener> LISTENERS = new CopyOnWriteArrayList<>();

  @Nullable
  private static volatile ServletContextEvent _started;

  /**
   * Adding before reading the start event means a listener registered while the context starts is
   * told at least once, perhaps twice.
   */
  public static void addServletContextListener(final ServletContextListener listener) {
    LISTENERS.add(listener);
    final ServletContextEvent started = _started;
    if (started != null) {
      listener.contextInitialized(started);
    }
  }

  @Override
  public void contextInitialized(final ServletContextEvent event) {
    _started = event;
    LISTENERS.forEach(listener -> listener.contextInitialized(event));
  }

  @Override
  public void contextDestroyed(final ServletContextEvent event) {
    // Reset first so a listener added now is not told of a start that has ended; the list is
    // emptied afterwards, so a later start needs new registrations.
    _started = null;
    LISTENERS.forEach(listener -> listener.contextDestroyed(event));
    LISTENERS.clear();
  }
}
