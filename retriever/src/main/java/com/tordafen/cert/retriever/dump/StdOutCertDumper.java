package com.tordafen.cert.retriever.dump;

import com.tordafen.commons.console.ConsoleIO;

/**
 * The Class StdOutCertDumper.
 */
public final class StdOutCertDumper extends AbstractPrintStreamCertDumper {

    /**
     * Instantiates a new std out cert dumper.
     */
    public StdOutCertDumper() {
        super(new ConsoleIO().getOut());
    }

}
