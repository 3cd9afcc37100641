package com.tordafen.cert.validator.cert;

import com.tordafen.cert.validator.utils.ASN1Utils;

import java.io.IOException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * This class allows to extract the {@link ValidationModel} from a certificate.
 */
public final class ValidationModelExtractor {

	/** The extension identifier */
	private static final String VALIDATION_MODEL_IDENTIFIER = "1.3.6.1.4.1.8301.3.5";
	/** The chain validation model identifier */
	private static final String VALIDATION_MODEL_CHAIN_IDENTIFIER = "1.3.6.1.4.1.8301.3.5.1";
	/** The shell validation model identifier */
	private static final String VALIDATION_MODEL_SHELL_IDENTIFIER = "1.3.6.1.4.1.8301.3.5.2";

	/**
	 * Empty constructor
	 */
	private ValidationModelExtractor() {
		super();
	}

	/**
	 * Extract the validation model of the certificate.
	 * 
	 * @param certificate The certificate.
	 * @return The validation model.
	 * @throws IOException Thrown of there is a parsing error.
	 */
	public static ValidationModel extract(X509Certificate certificate)
			throws IOException {
		String id = null;
		ASN1Primitive extensionValue = ASN1Utils.getExtensionValue(certificate,
				VALIDATION_MODEL_IDENTIFIER);
		if (extensionValue instanceof ASN1Sequence) {
			id = parseExtension((ASN1Sequence) extensionValue);
		}
		return createValidationModel(id);
	}

	/**
	 * Utility method to parse the ASN1 embedded value in the certificate
	 * extension.
	 * 
	 * @param derSequence The asn1 sequence.
	 * @return The identifier.
	 */
	private static String parseExtension(ASN1Sequence derSequence) {
		String id = null;
		if (derSequence.size() != 0) {
			ASN1Encodable derEncodable = derSequence.getObjectAt(0);
			if (derEncodable instanceof ASN1ObjectIdentifier) {
				ASN1ObjectIdentifier derObjectIdentifier = (ASN1ObjectIdentifier) derEncodable;
				id = derObjectIdentifier.getId();
			}
		}
		return id;
	}

	/**
	 * Utility method that converts the parsed identifier in the corresponding
	 * {@link ValidationModel}.
	 * 
	 * @param id The identifier.
	 * @return The {@link ValidationModel} for the extension. Returns
	 *         {@link ValidationModel#PKIX} when the identifier is missing
	 *         or not recognized.
	 */
	private static ValidationModel createValidationModel(String id) {
		ValidationModel validationModel = null;
		if (id == null) {
			validationModel = ValidationModel.PKIX;
		} else {
			if (VALIDATION_MODEL_CHAIN_IDENTIFIER.equals(id)) {
				validationModel = ValidationModel.CHAIN;
			} else if (VALIDATION_MODEL_SHELL_IDENTIFIER.equals(id)) {
				validationModel = ValidationModel.PKIX;
			} else {
				// unknown extension identifiers are considered
				// equivalent to the generic PKIX validation model 
				validationModel = ValidationModel.PKIX;
			}
		}
		return validationModel;
	}

}
