/*
 * Tests the missing-chain notifiers from MissingCertChainNotifierFactory: false gives a console
 * notifier that writes to standard error, and true gives a dialog notifier that asks the user. The
 * default notifier is checked through a java.util.logging handler. The dialog test answers the
 * modal question from a background thread that polls open windows, pressing No and then Yes; it
 * checks that No throws CertChainSelectionException with the bundled message and that Yes returns.
 */
package com.tordafen.cert.retriever.notifier;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.tordafen.cert.retriever.selector.CertChainSelectionException;
import com.tordafen.cert.retriever.selector.CertPathCollection;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class MissingCertChainNotifierTest {

    /**
     * The dialog test takes its expected title and exception message from this bundle instead of
     * fixed text.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle
            .getBundle("com.tordafen.cert.retriever.notifier.Internationalization");

    @Test
    void consoleNotifierPrintsTwoLinesAndDefaultNotifierLogsTwoWarnings() throws Exception {
        IMissingCertChainNotifier console = MissingCertChainNotifierFactory.createCertificateChainMismatchNotifier(false);
        assertInstanceOf(MissingCertChainConsoleNotifier.class, console);
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream saved = System.err;
        System.setErr(new PrintStream(err, true, "UTF-8"));
        try {
            // An empty collection is enough, because only the class name appears in the asserted
            // text.
            console.notifyMissingCertificateChain(String.class, new CertPathCollection());
        } finally {
            System.setErr(saved);
        }
        // Splitting on \R compares lines without depending on the platform line separator.
        assertArrayEquals(new String[] {
                "None of the certificate chains that have been found can be used with java.lang.String",
                "The first certificate path will be used by default:" }, err.toString("UTF-8").split("\\R"));

        Logger logger = Logger.getLogger(MissingCertChainDefaultNotifier.class.getName());
        List<LogRecord> records = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                records.add(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // The handler sits directly on the logger named after the default notifier's class and is
        // removed in finally, so later tests do not see it.
        logger.addHandler(handler);
        try {
            new MissingCertChainDefaultNotifier().notifyMissingCertificateChain(String.class, new CertPathCollection());
        } finally {
            logger.removeHandler(handler);
        }
        assertEquals(2, records.size());
        assertEquals(Level.WARNING, records.get(0).getLevel());
        assertEquals(Level.WARNING, records.get(1).getLevel());
        assertEquals("None of the certificate chains that have been found can be used with java.lang.String",
                records.get(0).getMessage());
    }

    /**
     * Each presser is started before the notifier call, which shows the dialog and returns only
     * after it is answered; the timeout ends the test if a button is never found.
     */
    @Test
    @Timeout(60)
    void dialogNotifierCancelsOnNoAndGoesOnOnYes() throws Exception {
        IMissingCertChainNotifier dialog = MissingCertChainNotifierFactory.createCertificateChainMismatchNotifier(true);
        assertInstanceOf(MissingCertChainDialogNotifier.class, dialog);

        // Button labels come from UIManager, so the search matches the look and feel's option pane
        // texts.
        AtomicReference<String> title = answer(UIManager.getString("OptionPane.noButtonText"));
        CertChainSelectionException e = assertThrows(CertChainSelectionException.class,
                () -> dialog.notifyMissingCertificateChain(String.class, new CertPathCollection()));
        assertEquals(BUNDLE.getString("cross.certification.exception"), e.getMessage());
        assertEquals(BUNDLE.getString("cross.certification.warning.dialog.title"), title.get());

        // A fresh presser with its own unset title is needed, because the first one stops once it
        // has set its title.
        answer(UIManager.getString("OptionPane.yesButtonText"));
        dialog.notifyMissingCertificateChain(String.class, new CertPathCollection());
    }

    /**
     * Presses the button of the given text in the next showing dialog, from another thread, and
     * gives the dialog's title.
     */
    private static AtomicReference<String> answer(String buttonText) {
        // The title also serves as the stop flag: the loop runs until a matching dialog has been
        // found and answered.
        AtomicReference<String> title = new AtomicReference<>();
        Thread presser = new Thread(() -> {
            try {
                while (title.get() == null) {
                    // Sleeping before each scan gives the dialog time to appear; the scan runs on
                    // the event dispatch thread through invokeAndWait, where Swing components must
                    // be accessed.
                    Thread.sleep(50);
                    SwingUtilities.invokeAndWait(() -> {
                        for (Window window : Window.getWindows()) {
                            // Only showing JDialogs are searched, so hidden or disposed windows
                            // still returned by getWindows are skipped.
                            JButton button = window instanceof JDialog && window.isShowing()
                                    ? find((Container) window, buttonText) : null;
                            if (button != null) {
                                title.set(((JDialog) window).getTitle());
                                // doClick presses the button as a user would, firing its action
                                // listeners.
                                button.doClick();
                            }
                        }
                    });
                }
            } catch (Exception e) {
                // Interruption or a failure inside invokeAndWait ends the presser thread with an
                // unchecked exception.
                throw new IllegalStateException(e);
            }
        });
        // Daemon, so a presser that never finds its dialog does not keep the JVM running.
        presser.setDaemon(true);
        presser.start();
        return title;
    }

    /**
     * Depth-first search of the component tree for a JButton whose text equals the given text
     * exactly; returns null when none matches.
     */
    private static JButton find(Container container, String text) {
        for (Component component : container.getComponents()) {
            if (component instanceof JButton && text.equals(((JButton) component).getText())) {
                return (JButton) component;
            }
            if (component instanceof Container) {
                JButton button = find((Container) component, text);
                if (button != null) {
                    return button;
                }
            }
        }
        return null;
    }
}
