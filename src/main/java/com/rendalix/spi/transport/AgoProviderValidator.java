/*
 * Checks whether a pooled provider answers by borrowing a transport for the given key and sending
 * it an echo message; the result is the response's ok flag. Send or borrow failures count as
 * invalid, and the transport is always passed back to the pool.
 */
package com.rendalix.spi.transport;

import com.rendalix.base.BaseEchoMessage;
import com.rendalix.base.BaseEchoResponse;
import com.rendalix.common.FormatException;
import com.rendalix.common.Message;
import com.rendalix.log.Logger;

/**
 * Validates a provider by sending an echo message through it.
 */
public class AgoProviderValidator implements ProviderValidator {

    /** logger instance. */
    protected static final transient Logger logger = Logger.getLogger(AgoProviderValidator.class);

    @Override
    public boolean isValid(PoolKey providerKey) {
        try {
            @SuppressWarnings("rawtypes")
            Message msg = new BaseEchoMessage();
            // Starts as null so the finally block still runs release when borrowing throws.
            Transport t = null;
            try {
                t = TransportPool.getInstance().borrowTransport(providerKey);
                @SuppressWarnings({"unchecked", "rawtypes"})
                BaseEchoResponse r = (BaseEchoResponse) t.sendMessage(msg, SystemMessageValidator.INSTANCE);
                logger.debug(providerKey, "validation returncode:", r.getReturnCode());
                // Only the ok flag decides validity; the return code is just logged.
                return r.isResponseOk();
            } catch (TransportException e) {
                logger.warn(providerKey, "could not be validated:", e.getMessage());
                return false;
            } catch (FormatException e) {
                logger.warn(providerKey, "could not be validated:", e.getMessage());
                return false;
            } finally {
                TransportPool.getInstance().releaseTransport(t);
            }
        } catch (TransportException e) {
            // Only a failure from releaseTransport in the finally block reaches here, since the
            // inner catches handle borrow and send; it turns even a successful check into false.
            logger.warn("issue during isProviderAvailable: ", e);
            return false;
        }
    }

}
