package com.tordafen.cert.retriever.dump;

import java.io.PrintStream;

/**
 * The Class AbstractPrintStreamCertDumper.
 */
public abstract class AbstractPrintStreamCertDumper extends AbstractCertDumper {

    /** The print stream. */
    private PrintStream printStream;

    /**
     * Instantiates a new abstract print stream cert dumper.
     * 
     * @param printStream
     *            the print stream
     */
    protected AbstractPrintStreamCertDumper(final PrintStream printStream) {
        this.printStream = printStream;
    }

    /**
     * Dump.
     * 
     * @param object
     *            the object
     */
    @Override
    protected void dump(final Object object) {
        printStream.println(object);
    }

}
