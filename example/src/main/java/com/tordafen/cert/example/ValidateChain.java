/*
 * Command-line example that loads an anchor, a target and optional intermediates from certificate
 * files, builds a path from the target up to the anchor, prints that chain, then validates the
 * same path with revocation checking. The built LPCertPath is used by both steps: its certificates
 * are printed with the anchor appended, and its CertPath is handed to BasicCertPathValidator.
 * Downloaded CRLs go to a local CRL store fed by HTTP and LDAP fetchers, and OCSP responses go to
 * a local OCSP store, both under the given folder. Each outcome (valid, revoked, undetermined or
 * failed) is reported on standard output.
 */
package com.tordafen.cert.example;

import com.tordafen.cert.retriever.dump.CertChainDumper;
import com.tordafen.cert.retriever.dump.StdOutCertDumper;
import com.tordafen.cert.validator.CertStatusException;
import com.tordafen.cert.validator.LPCertPath;
import com.tordafen.cert.validator.LPCertPathBuilderException;
import com.tordafen.cert.validator.LPCertPathValidatorException;
import com.tordafen.cert.validator.LPCertPathValidatorResult;
import com.tordafen.cert.validator.RevocationCheckerError;
import com.tordafen.cert.validator.RevocationCheckerResult;
import com.tordafen.cert.validator.RevokedCertStatusException;
import com.tordafen.cert.validator.UndeterminedCertStatusException;
import com.tordafen.cert.validator.crl.fetcher.CRLFetcherHTTP;
import com.tordafen.cert.validator.crl.fetcher.CRLFetcherLDAP;
import com.tordafen.cert.validator.crl.store.local.CRLLocalStore;
import com.tordafen.cert.validator.crl.store.local.CRLLocalStoreParameters;
import com.tordafen.cert.validator.ocsp.OCSPCheckerResult;
import com.tordafen.cert.validator.ocsp.store.local.OCSPLocalStore;
import com.tordafen.cert.validator.utils.BasicCertPathBuilder;
import com.tordafen.cert.validator.utils.BasicCertPathBuilderParameters;
import com.tordafen.cert.validator.utils.BasicCertPathValidator;
import com.tordafen.cert.validator.utils.BasicCertPathValidatorParameters;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Builds the path of a certificate up to a trust anchor, prints it and validates it with
 * revocation checking (OCSP and CRL, kept in local stores).
 * <p>
 * Arguments: the folder of the stores, the trust anchor file, the target file, then any
 * intermediate certificate files (DER or PEM).
 * </p>
 */
public final class ValidateChain {

    /**
     * Private so the class is never instantiated; all work happens in the static main.
     */
    private ValidateChain() {
    }

    public static void main(String[] args) throws Exception {
        // Without at least a store folder, an anchor and a target there is nothing to build, so
        // the usage line is printed and main returns normally instead of throwing.
        if (args.length < 3) {
            System.out.println("Usage: ValidateChain <store folder> <anchor> <target> [intermediate ...]");
            return;
        }
        File folder = new File(args[0]);
        // The anchor certificate is wrapped with null name constraints, so the anchor imposes no
        // name constraints on the path.
        TrustAnchor anchor = new TrustAnchor(load(args[1]), null);
        X509Certificate target = load(args[2]);
        List<X509Certificate> intermediates = new ArrayList<>();
        // Arguments from index 3 onward are intermediates in the order given; with exactly three
        // arguments the list stays empty.
        for (int i = 3; i < args.length; i++) {
            intermediates.add(load(args[i]));
        }

        /* Build the path from the given certificates */
        BasicCertPathBuilderParameters builderParams = new BasicCertPathBuilderParameters(Set.of(anchor));
        builderParams.setIntermediateCertificates(intermediates);
        LPCertPath path;
        try {
            // Only the first path the builder returns is used, even when it returns several; a
            // build failure ends main after printing its message.
            path = new BasicCertPathBuilder(builderParams).build(target).getCertPaths().get(0);
        } catch (LPCertPathBuilderException e) {
            System.out.println("FAILED: no path: " + e.getMessage());
            return;
        }

        /* Print it, the anchor last */
        List<X509Certificate> chain = new ArrayList<>();
        // The anchor is appended after the path's certificates, so chain index i is the i-th
        // certificate of the path; the loop over revocation results below relies on that pairing.
        path.getCertPath().getCertificates().forEach(c -> chain.add((X509Certificate) c));
        chain.add(anchor.getTrustedCert());
        new CertChainDumper(new StdOutCertDumper()).displayCertificateChain(chain.toArray(new X509Certificate[0]));

        /* Validate it with revocation checking; downloaded CRLs and OCSP responses are kept in the stores */
        BasicCertPathValidatorParameters params = new BasicCertPathValidatorParameters();
        // The validator is told to use the BC provider by name.
        params.setProvider("BC");
        CRLLocalStoreParameters crlStoreParams = new CRLLocalStoreParameters();
        // CRLs and OCSP responses live in separate subfolders, crls and ocsp, of the one store
        // folder.
        crlStoreParams.setBaseDirectory(new File(folder, "crls"));
        // Both fetchers receive the network parameters read from the validator parameters, with
        // the HTTP fetcher listed before the LDAP one.
        params.setCRLStore(new CRLLocalStore(crlStoreParams, List.of(
                new CRLFetcherHTTP(params.getNetworkParameters()), new CRLFetcherLDAP(params.getNetworkParameters()))));
        params.setOCSPStore(OCSPLocalStore.getInstance(new File(folder, "ocsp"), 0));
        try {
            // The path is checked against the single anchor at the current time.
            LPCertPathValidatorResult result = new BasicCertPathValidator(params)
                    .validate(path.getCertPath(), Set.of(anchor), anchor, new Date(), true);
            System.out.println("VALID at " + result.getValidationTime());
            // Results are read by index and paired with chain.get(i); a null entry prints as not
            // checked, an OCSPCheckerResult as OCSP, and any other result as CRL.
            List<RevocationCheckerResult> statuses = result.getRevocationResult();
            for (int i = 0; i < statuses.size(); i++) {
                RevocationCheckerResult status = statuses.get(i);
                System.out.println("  " + chain.get(i).getSubjectX500Principal() + ": " + (status == null ? "not checked"
                        : "not revoked (" + (status instanceof OCSPCheckerResult ? "OCSP" : "CRL") + ")"));
            }
        } catch (RevokedCertStatusException e) {
            // The revocation date is taken from the certificate status held in the exception's
            // checker result.
            System.out.println("REVOKED: " + subject(e) + " on " + e.getRevocationCheckerResult().getCertStatus().getRevocationDate());
        } catch (UndeterminedCertStatusException e) {
            System.out.println("UNDETERMINED: " + subject(e));
        } catch (LPCertPathValidatorException e) {
            // The failing certificate is added in parentheses only when the exception names one;
            // then each failed revocation checker is listed by its class's simple name and its
            // exception message.
            System.out.println("FAILED: " + e.getMessage()
                    + (e.getCertificate() == null ? "" : " (" + e.getCertificate().getSubjectX500Principal() + ")"));
            for (RevocationCheckerError error : e.getRevocationCheckerErrors()) {
                System.out.println("  " + error.getRevocationCheckerConfig().getRevocationChecker().getClass().getSimpleName()
                        + ": " + error.getException().getMessage());
            }
        }
    }

    /**
     * An X.509 CertificateFactory reads both DER and PEM input, so either file form works;
     * try-with-resources closes the stream even when parsing throws.
     */
    private static X509Certificate load(String file) throws Exception {
        try (InputStream in = new FileInputStream(file)) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    /**
     * Subject of the certificate whose status the exception reports, as the string form of its
     * X.500 principal.
     */
    private static String subject(CertStatusException e) {
        return e.getRevocationCheckerResult().getCertificate().getSubjectX500Principal().toString();
    }
}
