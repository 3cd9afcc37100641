/* Stand-in for the maker's commons library (com.tordafen.commons), not served by any registry: only the members this project calls. */
package com.tordafen.commons.console;

import java.io.PrintStream;

/**
 * Access to the console streams.
 */
public class ConsoleIO {

    /**
     * @return the standard output stream
     */
    public PrintStream getOut() {
        return System.out;
    }

    /**
     * @return the standard error stream
     */
    public PrintStream getErr() {
        return System.err;
    }
}
