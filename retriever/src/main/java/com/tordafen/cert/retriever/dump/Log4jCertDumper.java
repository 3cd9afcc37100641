package com.tordafen.cert.retriever.dump;

import com.tordafen.commons.utils.LPLogger;

/**
 * The Class Log4jCertDumper.
 */
public final class Log4jCertDumper extends AbstractCertDumper {

    /** The logger. */
    private static final LPLogger logger = LPLogger.getLogger(Log4jCertDumper.class);

    /**
     * Dump using the logger at debug level.
     * 
     * @param message
     *            the message
     */
    @Override
    protected void dump(final Object message) {
        logger.debug(message);
    }
}
