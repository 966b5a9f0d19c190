package de.braretix.gwt.requestcollect.client;

import com.google.gwt.core.client.Scheduler;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Collects the asks of the registered bundlers during an event and runs each asking bundler once
 * when the event is done (a deferred command).
 */
@ParametersAreNonnullByDefault
public final class RequestCollector {

  public static final RequestCollector INSTANCE = new RequestCollector();

  private final Set<AbstractRequestBundler> _registered = new LinkedHashSet<>();
  /**
   * A bundler that asks many times is held once, and bundlers run in the order of their first ask.
   */
  private final Set<AbstractRequestBundler> _asking = new LinkedHashSet<>();
  private boolean _scheduled;

  private RequestCollector() {
  }

  public void registerBundler(final AbstractRequestBundler bundler) {
    _registered.add(bundler);
  }

  /** The bundler's open asks are dropped, and later ones too until it registers again. */
  public void unregisterBundler(final AbstractRequestBundler bundler) {
    _registered.remove(bundler);
    _asking.remove(bundler);
  }

  void request(final AbstractRequestBundler bundler) {
    if (!_registered.contains(bundler)) {
      return;
    }
    _asking.add(bundler);
    if (!_scheduled) {
      _scheduled = true;
      // One deferred command per round, however many bundlers ask.
      Scheduler.get().scheduleDeferred(this::runAsking);
    }
  }

  private void runAsking() {
    // The flag is cleared and the asks are copied before any bundler runs. An ask made while they
    // run, even by a bundler itself, then starts a new round instead of being lost or changing the
    // set being walked.
    _scheduled = false;
    final List<AbstractRequestBundler> asking = new ArrayList<>(_asking);
    _asking.clear();
    for (AbstractRequestBundler bundler : asking) {
      bundler.run();
    }
  }
}
