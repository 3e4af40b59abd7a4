package com.rendalix.spi.transport;

import com.rendalix.base.BaseMhdr;
import com.rendalix.base.BaseRhdr;
import com.rendalix.common.DefaultResponse;
import com.rendalix.common.FormatException;
import com.rendalix.common.Message;
import com.rendalix.common.Response;
import com.rendalix.log.Logger;

import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sends messages through pooled transports, switching providers and retrying on errors.
 */
public class Carrier {

    /** message should be validated against original specs and no return code checks should be made */
    private static final transient MessageValidator defaultMessageValidator = SystemMessageValidator.INSTANCE;


    protected static final transient Logger logger = Logger.getLogger(Carrier.class);


    /** system prop name for retrying retriable transport errors. */
    public static final String RETRY_RETRIABLE_EXCEPTIONS = "com.rendalix.spi.transport.retryerrors";
    /** system prop name for the retry limit. */
    public static final String RETRY_RETRIABLE_EXCEPTIONS_LIMIT = "com.rendalix.spi.transport.retrylimit";
    /** system prop name for the retry wait time in ms. */
    public static final String RETRY_RETRIABLE_EXCEPTIONS_WAITTIME = "com.rendalix.spi.transport.retrywait";

    /** default value for retrying retriable transport errors. */
    private static final String RETRY_RTE_DEFAULT = "false";
    /** default value for the retry limit. */
    private static final String RETRY_RTE_LIMIT_DEFAULT = "1";
    /** default value for the retry wait time in ms. */
    private static final String RETRY_RTE_WAITTIME_DEFAULT = "500";


    // static fields from system properties, evaluated at class load time.
    /** flag: retry retriable transport errors? */
    private static final boolean RETRY_RTE;
    /** max number of retries. */
    private static final int RETRY_RTE_LIMIT;
    /** wait time in ms between retries. */
    private static final long RETRY_RTE_WAITTIME;

    /** map of message objects and retry counts. */
    private Map<Message<?>, Integer> retryCount = new ConcurrentHashMap<Message<?>, Integer>();


    /** static initializer, evaluate system properties */
    static {
        // Read once at class load. Unparsable values keep the built-in defaults (false, 1, 500
        // ms), which match the string defaults above.
        String retryRetriableTansportExceptionsStr = System.getProperty(RETRY_RETRIABLE_EXCEPTIONS, RETRY_RTE_DEFAULT);
        String retryRetriableTansportExceptionsLimitStr = System.getProperty(RETRY_RETRIABLE_EXCEPTIONS_LIMIT,
                RETRY_RTE_LIMIT_DEFAULT);
        String retryRetriableTansportExceptionsWaitTimeStr = System.getProperty(RETRY_RETRIABLE_EXCEPTIONS_WAITTIME,
                RETRY_RTE_WAITTIME_DEFAULT);

        boolean retryRetriableTansportExceptions = false;
        int retryRetriableTansportExceptionsLimit = 1;
        long retryRetriableTansportExceptionsWaitTime = 500;

        // Only "true" or "false", in any case, is accepted; anything else leaves retries off.
        if (retryRetriableTansportExceptionsStr.equalsIgnoreCase("true")) {
            retryRetriableTansportExceptions = true;
        } else if (retryRetriableTansportExceptionsStr.equalsIgnoreCase("false")) {
            retryRetriableTansportExceptions = false;
        } else {
            logger.warn(RETRY_RETRIABLE_EXCEPTIONS, "set to invalid value \"", retryRetriableTansportExceptionsStr,
                    "\" using default", RETRY_RTE_DEFAULT);
        }
        // There is no range check. A limit of 0 or below treats the first retriable error as
        // exhausted. A negative wait time makes Thread.sleep throw IllegalArgumentException when a
        // retry starts.
        try {
            retryRetriableTansportExceptionsLimit = Integer.parseInt(retryRetriableTansportExceptionsLimitStr);
        } catch (NumberFormatException nfe) {
            logger.warn(RETRY_RETRIABLE_EXCEPTIONS_LIMIT, "set to invalid value \"",
                    retryRetriableTansportExceptionsLimitStr, "\" using default", RETRY_RTE_LIMIT_DEFAULT);
        }
        try {
            retryRetriableTansportExceptionsWaitTime = Long.parseLong(retryRetriableTansportExceptionsWaitTimeStr);
        } catch (NumberFormatException nfe) {
            logger.warn(RETRY_RETRIABLE_EXCEPTIONS_WAITTIME, "set to invalid value \"",
                    retryRetriableTansportExceptionsWaitTimeStr, "\" using default", RETRY_RTE_WAITTIME_DEFAULT);
        }
        RETRY_RTE = retryRetriableTansportExceptions;
        RETRY_RTE_LIMIT = retryRetriableTansportExceptionsLimit;
        RETRY_RTE_WAITTIME = retryRetriableTansportExceptionsWaitTime;

        logger.info("Carrier configured: retry RetriableTransportException: ", RETRY_RTE ? "true" : "false",
                ", retry limit:", RETRY_RTE_LIMIT, ", retry wait time:", RETRY_RTE_WAITTIME);

    }

    private Carrier() {
        // no construction
    }


    /**
     * returns an instance of {@link Carrier}
     *
     * @return a carrier instance
     */
    public static Carrier getInstance() {
        // Every call returns a new carrier, so retry counters and the synchronized lock belong to
        // that instance and are not shared between callers.
        return new Carrier();
    }

    /**
     * send a message using the default message validator.
     *
     * @param <M>
     *            message class
     * @param <R>
     *            response class
     * @param msg
     *            the message object
     * @return response object
     * @throws TransportException
     *             in case of application errors
     */
    public synchronized <M extends Message<R>, R extends Response> R doTransport(M msg)
            throws TransportException {
        // The overload below replaces a null validator with the system validator.
        return doTransport(msg, null);
    }

    /**
     * send a Message to the system that is specified in msg object. This Message will be validated and when an error
     * will occur, the implementation will try to resend.
     *
     * @param msg
     *            the message object
     * @param msgValidator
     *            validator to use, may be null
     * @return response object
     * @throws TransportException
     *             in case of application errors
     */
    public synchronized <M extends Message<R>, R extends Response> R doTransport(M msg,
            MessageValidator msgValidator) throws TransportException {
        if (msg == null) {
            throw new TransportException("Message object is NULL");
        }

        MessageValidator validator = msgValidator;
        if (validator == null) {
            validator = defaultMessageValidator;
        }


        R r = null;

        Transport transport = null;
        TransportPool pool = TransportPool.getInstance();
        transport = pool.borrowTransport(msg.getApplication());

        try {
            try {
                try {
                    r = transport.sendMessage(msg, validator);
                } catch (FormatException e) {
                    // A format error does not fail the call. It yields an error response built
                    // from the message header, or null if there is no header.
                    logger.error(e);
                    r = this.getDefaultResponse(msg, e);
                } catch (RetriableTransportException e) {
                    // The caller's validator, possibly null, is passed on. The return still runs
                    // the finally below, so the borrowed transport stays held through the retry
                    // wait and is released afterwards.
                    return retryTransport(msg, msgValidator, e);
                }
            } catch (TransportException e) {
                if (e.getCause() instanceof RetriableTransportException) {
                    // the retries are exhausted: no switch and no new round of retries
                    throw e;
                }
                logger.warn("Got TransportException, try to switch", e);

                // Switches by the transport's own pool key when it exposes one, else by
                // application, then borrows again for a single second attempt.
                if (transport instanceof TransportContainer) {
                    pool.switchProvider(((TransportContainer) transport).getPoolKey());
                } else {
                    pool.switchProvider(msg.getApplication());
                }
                pool.releaseTransport(transport);
                // released: if the borrow below fails, the finally has nothing to release again
                transport = null;
                transport = pool.borrowTransport(msg.getApplication());
                try {
                    r = transport.sendMessage(msg, validator);
                } catch (FormatException e1) {
                    // On the second attempt a format error is no longer turned into a default
                    // response; it fails the call.
                    throw new TransportException("Issue with Message while sending ", e1);
                } catch (RetriableTransportException e1) {
                    return retryTransport(msg, msgValidator, e1);
                }
            }
        } finally {
            try {
                // Releases whichever transport is current, the second one after a switch. A
                // release failure is only logged and does not replace the result.
                pool.releaseTransport(transport);
            } catch (TransportException e) {
                logger.error(e);
            }
        }

        return r;
    }

    /**
     * retry processing a message when a RetriableTransportexception was thrown by {@link #doTransport(Message)} .
     *
     * @param msg
     *            message to process
     * @param msgValidator
     *            validator to use, may be null
     * @param e
     *            the retriable Transport Exception
     * @return response from the retried processing
     * @throws TransportException
     *             in case of errors
     * @throws RetriableTransportException
     *             in case of errors
     * @param <M>
     *            Message class
     * @param <R>
     *            response class
     */
    @SuppressWarnings("boxing")
    private synchronized <M extends Message<R>, R extends Response> R retryTransport(M msg,
            MessageValidator msgValidator, RetriableTransportException e) throws TransportException {

        // Total attempts are limit + 1. With the default limit 1 there is the original send, a 500
        // ms wait and one more send; a further retriable error is then reported as exhausted.
        if (RETRY_RTE) {
            // Counters are keyed by the message through its equals and hashCode. The first
            // retriable error for a message starts at 0.
            if (retryCount.get(msg) == null) {
                if (logger.logsDebug()) {
                    logger.debug("Adding retry counter for message.hashCode() =", msg.hashCode());
                }
                retryCount.put(msg, 0);
            }
            Integer retryCounter = retryCount.get(msg);
            if (retryCounter == null) {
                logger.error("Could not get the retry counter for message", msg.hashCode());
                throw new TransportException("Could not get the retrycount for message", e);
            }

            // we still can retry.
            if (retryCounter < RETRY_RTE_LIMIT) {
                logger.info("Retry", (retryCounter + 1), "of", RETRY_RTE_LIMIT, " for message", msg, "starts in",
                        RETRY_RTE_WAITTIME, "ms");
                try {
                    // An interrupt cuts the wait short, and the retry still goes ahead.
                    Thread.sleep(RETRY_RTE_WAITTIME);
                } catch (InterruptedException ie) {
                    logger.warn("Got interrupted while waiting for retry msg", msg);
                }
                // The raised count must be stored before the nested doTransport, so that a
                // repeated retriable error sees it and the limit holds.
                retryCount.put(msg, ++retryCounter);

                R response = null;
                try {
                    // Re-enters the synchronized doTransport on the same instance, which works
                    // because the monitor is reentrant.
                    response = doTransport(msg, msgValidator);
                } finally {
                    // Because the counter is removed here, a later independent send of the same
                    // message starts counting from zero again.
                    retryCount.remove(msg);
                }
                return response;
            } else {
                // retrylimit exhausted
                logger.warn("Retry", retryCounter, "of", RETRY_RTE_LIMIT, "failed for message", msg,
                        " - throwing TransportException");
                retryCount.remove(msg);
                throw new TransportException(
                        "Retry " + retryCounter + " of " + RETRY_RTE_LIMIT
                                + " failed for message  - throwing TransportException", e);

            }
        } else {
            // retry disabled, rethrow original exception
            logger.info("Carrier not configured to retry RetriableTransportExceptions");
            // With retries off the original exception is rethrown unchanged.
            throw e;
        }


    }


    /**
     * returns a default response for the given message
     *
     * @param msg
     *            the message that could not be processed
     * @param e
     *            the exception whose message is put into the response header
     * @return a response carrying an error header, or null if the message has no header
     * @throws TransportException
     *             if the response object cannot be created
     */
    @SuppressWarnings("unchecked")
    private <M extends Message<R>, R extends Response> R getDefaultResponse(M msg, Exception e)
            throws TransportException {

        BaseMhdr mhdr = msg.getBaseMhdr();

        if (mhdr == null) {
            // Without a header no error response can be built, so the caller receives null as the
            // response.
            return null;
        }

        BaseRhdr rhdr = new BaseRhdr();
        rhdr.setApplication(mhdr.getApplication());
        rhdr.setModule(mhdr.getModule());
        rhdr.setGroupId(mhdr.getGroupId());
        rhdr.setConnectionType(mhdr.getConnectionType());
        rhdr.setTransactionNo(mhdr.getTransactionNo());
        rhdr.setSequenceNo(null);
        rhdr.setReturnCode(new BigDecimal(10009299));
        rhdr.setErrorLocation("UNKNOWN");

        String errorMessage = e.getMessage();
        // keep the error message short
        if (errorMessage != null && errorMessage.length() > 80) {
            errorMessage = errorMessage.substring(0, 75) + "[...]";
        }
        rhdr.setErrorMessage(errorMessage);

        R response = (R) new DefaultResponse();

        // create the response class matching the message
        @SuppressWarnings("rawtypes")
        Response responseObj = null;
        try {
            String name = msg.getClass().getName();
            name = name.substring(0, name.length() - 7);
            // Same naming rule as getResponseClass. The response class needs an accessible
            // no-argument constructor, and any failure here becomes a TransportException.
            responseObj = (Response) Class.forName(name + "Response").newInstance();
            responseObj.setBaseRhdr(rhdr);
            response = (R) responseObj;
        } catch (Exception ex) {
            logger.error("Couldn't create Response with BaseRhdr", ex);
            throw new TransportException(ex);
        }
        response.setBaseRhdr(rhdr);
        return response;
    }

}
