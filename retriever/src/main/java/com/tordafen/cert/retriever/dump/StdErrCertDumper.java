package com.tordafen.cert.retriever.dump;

import com.tordafen.commons.console.ConsoleIO;

/**
 * The Class StdErrCertDumper.
 */
public final class StdErrCertDumper extends AbstractPrintStreamCertDumper {

    /**
     * Instantiates a new std err cert dumper.
     */
    public StdErrCertDumper() {
        super(new ConsoleIO().getErr());
    }

}
