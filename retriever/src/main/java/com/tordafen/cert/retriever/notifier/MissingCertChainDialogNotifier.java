package com.tordafen.cert.retriever.notifier;

import com.tordafen.cert.retriever.BundleHelper;
import com.tordafen.cert.retriever.selector.CertChainSelectionException;
import com.tordafen.cert.retriever.selector.CertPathCollection;

import java.util.ResourceBundle;

import javax.swing.JOptionPane;

/**
 * This {@link IMissingCertChainNotifier} dialog format is warning the end-user
 * and asks whether to continue the operation.
 * 
 */
public class MissingCertChainDialogNotifier implements
		IMissingCertChainNotifier {

	/**
	 * Keys are looked up on each call; a missing key throws MissingResourceException.
	 */
	private static final ResourceBundle bundle = BundleHelper
			.getBundle(MissingCertChainDialogNotifier.class);

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void notifyMissingCertificateChain(Class<?> providerClass,
			CertPathCollection certificatePaths)
			throws CertChainSelectionException {

		// Blocks on a modal yes/no warning with no parent frame. Only an explicit No cancels.
		// Closing the window returns CLOSED_OPTION, and the operation goes on.
		int result = JOptionPane.showConfirmDialog(null, bundle
				.getString("cross.certification.warning.dialog.message"),
				bundle.getString("cross.certification.warning.dialog.title"),
				JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

		// throw an Exception to cancel the operation
		if (result == JOptionPane.NO_OPTION) {
			throw new CertChainSelectionException(
					bundle.getString("cross.certification.exception"));
		}
	}
}
