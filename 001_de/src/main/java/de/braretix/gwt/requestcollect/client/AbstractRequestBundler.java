package de.braretix.gwt.requestcollect.client;

/**
 * Work that is asked for often and done once for all the asks close together: {@link #call()}
 * asks, and the {@link RequestCollector} runs {@link #bundleRequestInternal()} once after the
 * current event, while the bundler is registered with it.
 */
public abstract class AbstractRequestBundler {

  /** Asks for a run; asks until the run share it, asks of an unregistered bundler are dropped. */
  public void call() {
    RequestCollector.INSTANCE.request(this);
  }

  /** The work, done once per bundle of asks. */
  protected abstract void bundleRequestInternal();

  /**
   * Package-private and final, so only the collector starts the work, and a subclass cannot change
   * that it just runs bundleRequestInternal.
   */
  final void run() {
    bundleRequestInternal();
  }
}
