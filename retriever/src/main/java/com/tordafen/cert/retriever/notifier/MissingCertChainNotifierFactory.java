/*
 * Returns a new notifier on each call: a Swing confirm dialog that can cancel by throwing when
 * useGui is true, otherwise console warnings.
 */
package com.tordafen.cert.retriever.notifier;

public final class MissingCertChainNotifierFactory {

	private MissingCertChainNotifierFactory() {
	}

	public static IMissingCertChainNotifier createCertificateChainMismatchNotifier(
			boolean useGui) {
		IMissingCertChainNotifier notifier = null;
		if (useGui) {
			notifier = new MissingCertChainDialogNotifier();
		} else {
			notifier = new MissingCertChainConsoleNotifier();
		}

		return notifier;
	}
}
