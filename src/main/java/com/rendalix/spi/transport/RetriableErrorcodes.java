package com.rendalix.spi.transport;

/**
 * Each constant pairs a numeric code with a description. The codes are not contiguous, for example
 * 9197 is absent.
 */
public enum RetriableErrorcodes {

    /** error connecting to database */
    RC_BMSLIB_CONNECT(9901, "Error connecting to database"),

    RC_BMSLIB_LOST_CONNECTION(9902, "Connection to database lost"),

    RC_BMSLIB_DEADLOCK(9903, "no response in time (maybe shareplex deadlock)"),

    /**
     * 9999 is the catch-all code for failures that no other constant covers.
     */
    RC_BMSLIB_GENERIC(9999, "generic unspecified error (unhandled exception etc.)"),

    /** trouble initializing OCI */
    RC_AGO_OCI_INIT(9190, "trouble initializing OCI"),

    /** trouble allocating an OCI handle */
    RC_AGO_OCI_ALLOC(9191, "trouble allocating an OCI handle"),

    /** trouble misc OCI statement */
    RC_AGO_OCI_CHECKERR(9192, "trouble misc OCI statement"),

    /** trouble allocating an OCI handle for a statement */
    RC_AGO_OCI_STMT_ALLOC(9193, "trouble allocating an OCI handle for a statement"),

    /** trouble preparing a statement */
    RC_AGO_OCI_STMT_PREP(9194, "trouble preparing a statement"),

    /** bind trouble */
    RC_AGO_OCI_BIND(9195, "bind trouble"),

    /** out of memory. Not exactly a DB problem, but same class */
    RC_AGO_OCI_MAP(9196, "out of memory. Not exactly a DB problem, but same class"),

    /** database error in start log */
    RC_AGO_START_LOG(9198, "database error in start log"),

    /** database error in stop log */
    RC_AGO_STOP_LOG(9199, "database error in stop log");

    /**
     * Held as long, although every code shown fits in an int.
     */
    private final long errorcode;
    private final String description;

    private RetriableErrorcodes(long errorcode, String description) {
        this.errorcode = errorcode;
        this.description = description;
    }

    public long getErrorcode() {
        return errorcode;
    }

    public String getDescription() {
        return description;
    }
}
