/*
 * Waits in a daemon thread for a configured total time, in steps of a fixed sleep, and then asks
 * the TransportPool singleton to switch back to the given provider group. As a PoolListener it
 * reacts only to group status changes: if its own group is reported inactive, it sets the stopped
 * flag so the wait ends without a switch. done becomes true only after a switch attempt,
 * successful or not, so a thread that was stopped never reports done.
 */
package com.rendalix.spi.transport;

import com.rendalix.log.Logger;
import com.rendalix.spi.config.ProviderGroupConfig;

import java.util.Set;

class PrimaryProviderGroupSwitchbackThread extends Thread implements
PoolListener {
    private static final Logger logger = Logger
            .getLogger(PrimaryProviderGroupSwitchbackThread.class);

    private volatile boolean done = false;
    private volatile boolean stopped = false;

    private final ProviderGroupConfig providerGroupConfig;

    private final long sleepTime;
    /**
     * waitedMillis counts only completed sleeps, because an interrupted sleep adds nothing. The
     * wait therefore rounds up to whole steps: a waitTotal of 65000 with a sleepTime of 10000
     * takes seven sleeps, or 70000 ms.
     */
    private final long waitTotal;
    private long waitedMillis = 0; // this is incremented by sleepTime


    public PrimaryProviderGroupSwitchbackThread(
            ProviderGroupConfig pgc, long wait, long sleepTime) {
        super();
        this.providerGroupConfig = pgc;
        this.waitTotal = wait;
        this.sleepTime = sleepTime;
        this.setDaemon(true);
    }

    @Override
    public void run() {
        // The stopped flag is checked before each sleep, so a stop ends the wait within one
        // sleepTime. A waitTotal of zero or less skips the loop and switches at once.
        while (!stopped && waitedMillis < waitTotal) {
            try {
                Thread.sleep(sleepTime);
                waitedMillis += sleepTime;
            } catch (InterruptedException e) {
                logger.warn(
                        "Wating for minProviderGroupUseTime to pass interrupted",
                        e);
            }
        }
        // A stop that arrives after the last sleep still prevents the switch. A stop that arrives
        // after this check does not.
        if (!stopped) {
            logger.info(
                    "minProviderGroupUseTime elapsed, switching back to primary location",
                    providerGroupConfig);

            TransportPool pool = null;
            try {
                pool = TransportPool.getInstance();
                logger.debug(
                        "Switching back to primary location",
                        providerGroupConfig);
                // The group's PoolKey selects the target. A TransportException is only logged, and
                // the switch is not retried.
                pool.switchToProviderGroup(providerGroupConfig.getPoolKey());
            } catch (TransportException e) {
                logger.error(
                        "Could not switch back to primary location",
                        providerGroupConfig);
            } finally {
                // Setting done in the finally block marks the attempt finished even when the
                // switch throws an unchecked exception.
                this.setDone(true);
            }
        }
    }

    public synchronized boolean isDone() {
        return done;
    }

    private synchronized void setDone(boolean done) {
        this.done = done;
    }

    public synchronized boolean isStopped() {
        return stopped;
    }

    public synchronized void setStopped() {
        this.stopped = true;
    }

    public ProviderGroupConfig getProviderGroup() {
        return providerGroupConfig;
    }

    public long getWaitTotal() {
        return waitTotal;
    }

    @Override
    public synchronized String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(super.toString());
        sb.append("waited ");
        sb.append(this.waitedMillis);
        sb.append("/");
        sb.append(this.waitTotal);
        sb.append("@[");
        sb.append(this.getProviderGroup().getId());
        sb.append("]");
        return sb.toString();
    }

    // PoolListener methods

    @Override
    public void onNewProviderForApplication(
            String applicationId, PoolKey newProvider) { /* not relevant */}

    @Override
    public void onProviderGroupStatusChanged(
            String providerGroupId, boolean newStatus) {
        /**
         * If the status of the providergroup connected to this thread's
         * responsibility is set to invalid through logic NOT deriving from here
         * then it might not be desireable to continue with the attempted switch
         * back.
         */
        if (this.providerGroupConfig.getId().equals(providerGroupId)
                && !newStatus) {
            // This sets the flag from the caller's thread, so the loop notices it only after the
            // current sleep ends.
            this.setStopped();

            logger.info(
                    "Stopped thread for switch back to",
                    providerGroupId,
                    "since it is invalid again");
        }
    }

    @Override
    public void onProviderStatusChanged(
            PoolKey provider, boolean isAvailable) { /* not relevant */}

    @Override
    public void onProviderSwitched(
            PoolKey provider, Set<String> affectedApplications,
            boolean forcedGroupSwitch) { /* not relevant */}
}
