/*
 * Stand-in for the outside client library de.braretix.toolbox.concurrent (not served by any
 * registry): written from its caller (002_chat kafka/AbstractKafkaConsumer).
 */
package de.braretix.toolbox.concurrent;

import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the body again and again on its own thread, which it starts at once (the caller never
 * starts it), until {@link #cancel()}. An exception of the body goes to the exception handler
 * (unless cancelled) and the loop goes on; an {@link Error} ends it. When the loop ends the
 * finish handler runs on the thread.
 */
@ParametersAreNonnullByDefault
public class RepeatingThread {

    private static final Logger LOG = LoggerFactory.getLogger(RepeatingThread.class);

    private final Runnable _body;
    private final Thread _thread;
    private volatile boolean _cancelled;
    private volatile Consumer<Throwable> _onException = e -> LOG.error("Error in repeating thread", e);
    private volatile Runnable _onFinish = () -> { };

    public RepeatingThread(String name, Runnable body) {
        _body = body;
        _thread = new Thread(this::loop, name);
        _thread.start();
    }

    @Nonnull
    public RepeatingThread onException(Consumer<Throwable> onException) {
        _onException = onException;
        return this;
    }

    @Nonnull
    public RepeatingThread onFinish(Runnable onFinish) {
        _onFinish = onFinish;
        return this;
    }

    /**
     * Ends the loop after the current run of the body; interrupts the thread to cut waits short.
     */
    public void cancel() {
        _cancelled = true;
        _thread.interrupt();
    }

    private void loop() {
        try {
            while (!_cancelled) {
                try {
                    _body.run();
                } catch (Exception e) {
                    // also checked exceptions that a Kotlin body throws; after cancel() the
                    // interruption is expected
                    if (!_cancelled) {
                        report(e);
                    }
                } catch (Error e) {
                    report(e);
                    return;
                }
            }
        } finally {
            try {
                _onFinish.run();
            } catch (RuntimeException e) {
                report(e);
            }
        }
    }

    private void report(Throwable throwable) {
        try {
            _onException.accept(throwable);
        } catch (RuntimeException e) {
            LOG.error("The exception handler of thread {} failed", _thread.getName(), e);
        }
    }

}
