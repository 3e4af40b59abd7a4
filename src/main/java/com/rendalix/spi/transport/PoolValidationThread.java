package com.rendalix.spi.transport;

import com.rendalix.log.Logger;
import com.rendalix.spi.config.ProviderConfig;
import com.rendalix.spi.config.ProviderGroupConfig;

import java.util.List;

/**
 * Thread that validates invalid providers, i.e. test to see if they are now
 * available and valid. If so they are set back to valid
 */
class PoolValidationThread extends Thread {
    // 5 seconds
    private int validatorWaitTime = 5*1000; // msecs
    /**
     * Volatile so the run loop sees a stop requested from another thread without extra locking.
     */
    private volatile boolean stopped = false;
    /**
     * Becomes true only after the loop has exited, so it tells whether the thread has actually
     * finished.
     */
    private volatile boolean done = false;
    protected final static transient Logger logger =
            Logger.getLogger(PoolValidationThread.class);

    private final TransportPool pool;

    public PoolValidationThread(TransportPool usedPool) {
        this.pool = usedPool;
        // Daemon, so this endless loop never keeps the JVM alive on shutdown.
        this.setDaemon(true);
    }

    @Override
    public void run() {
        done = false;
        // A stop takes effect only after the current pass and its sleep, up to 5000 ms later.
        while (!stopped) {
            List<ProviderGroupConfig> providerGroups = pool.getProviderGroups();

            for (ProviderGroupConfig pgc : providerGroups) {
                for (ProviderConfig provider : pgc.getProviderList()) {

                    // Only invalid providers are revisited; a valid provider is never touched
                    // here.
                    if (!pool.isProviderValid(provider.getPoolKey())) {
                        logger.debug(
                                "checking invalid Provider "
                                        + provider.getPoolKey());

                        // only check invalid providers, to see
                        // if they are online,
                        // again NEVER attempt to revalidate a
                        // provider if it is not online
                        if (pool.isProviderAvailable(provider.getPoolKey())) {
                            pool.setProviderValid(provider.getPoolKey(), true);
                            logger.debug("provider re-activated");
                        } else {
                            // no availability => invalid again
                            pool.setProviderValid(provider.getPoolKey(), false);
                            logger.debug("Provider still invalid");
                        }
                    }
                }
            }

            try {
                // sleep just a little bit
                Thread.sleep(validatorWaitTime);
            } catch (InterruptedException e) {
                // An interrupt is only logged and the loop goes on; only stopValidatorThread ends
                // it.
                logger.error(e);
            }
        }

        logger.debug(this.toString(), " stopped!");
        done = true;
    }

    /**
     * Clears the stopped flag and starts the thread.
     */
    @Override
    public synchronized void start() {
        // Clearing the flag first means a stop requested before start does not prevent the loop
        // from running.
        this.stopped = false;
        super.start();
    }

    /**
     * Stops the thread gracefully. This means that it will be stopped as soon
     * as it has finished the current validation loop over all
     * providergroups
     */
    public synchronized void stopValidatorThread() {
        this.stopped = true;
    }

    public synchronized boolean isStopped() {
        return this.stopped;
    }

    /**
     * Turns false as soon as a stop is requested, even while the last pass still runs; use isDone
     * for exit.
     */
    public synchronized boolean isRunning() {
        return !this.stopped;
    }

    public synchronized boolean isDone() {
        return this.done;
    }
}
