package com.tordafen.cert.validator.crl;

import org.bouncycastle.asn1.x509.ReasonFlags;

/**
 * A mask of the revocation reasons of RFC 5280 (ReasonFlags), with the bits numbered as Bouncy
 * Castle's {@link ReasonFlags} numbers them.
 */
public class ReasonsMask {

    /** The reasons, in the order of the ReasonFlags bit string. */
    private static final int[] REASON_FLAGS = { ReasonFlags.unused, ReasonFlags.keyCompromise,
            ReasonFlags.cACompromise, ReasonFlags.affiliationChanged, ReasonFlags.superseded,
            ReasonFlags.cessationOfOperation, ReasonFlags.certificateHold, ReasonFlags.privilegeWithdrawn,
            ReasonFlags.aACompromise };

    private static final String[] REASON_NAMES = { "unused", "keyCompromise", "cACompromise",
            "affiliationChanged", "superseded", "cessationOfOperation", "certificateHold", "privilegeWithdrawn",
            "aACompromise" };

    /** A mask holding every reason. */
    public static final ReasonsMask allReasons = new ReasonsMask(ReasonFlags.unused | ReasonFlags.keyCompromise
            | ReasonFlags.cACompromise | ReasonFlags.affiliationChanged | ReasonFlags.superseded
            | ReasonFlags.cessationOfOperation | ReasonFlags.certificateHold | ReasonFlags.privilegeWithdrawn
            | ReasonFlags.aACompromise);

    private int reasons;

    /**
     * Creates an empty mask.
     */
    public ReasonsMask() {
        this(0);
    }

    /**
     * Creates a mask of the given ReasonFlags bits.
     * @param reasons the bits of the reasons.
     */
    public ReasonsMask(int reasons) {
        this.reasons = reasons;
    }

    /**
     * Adds the reasons of the given mask to this one.
     * @param mask the reasons to add.
     */
    public void addReasons(ReasonsMask mask) {
        this.reasons |= mask.getReasons();
    }

    /**
     * @param mask another mask.
     * @return a new mask of the reasons that both masks hold.
     */
    public ReasonsMask intersect(ReasonsMask mask) {
        return new ReasonsMask(this.reasons & mask.getReasons());
    }

    /**
     * @param mask another mask.
     * @return a new mask of the reasons that only one of the masks holds.
     */
    public ReasonsMask xor(ReasonsMask mask) {
        return new ReasonsMask(this.reasons ^ mask.getReasons());
    }

    /**
     * @param mask another mask.
     * @return true if this mask holds a reason that the given one lacks.
     */
    public boolean hasNewReasons(ReasonsMask mask) {
        return (this.reasons & ~mask.getReasons()) != 0;
    }

    /**
     * @return true if this mask holds every reason.
     */
    public boolean isAllReasons() {
        return (this.reasons & allReasons.getReasons()) == allReasons.getReasons();
    }

    /**
     * @return the ReasonFlags bits of this mask.
     */
    public int getReasons() {
        return this.reasons;
    }

    /**
     * @return the names of the reasons of this mask, separated by commas.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < REASON_FLAGS.length; i++) {
            if ((this.reasons & REASON_FLAGS[i]) != 0) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(REASON_NAMES[i]);
            }
        }
        return sb.toString();
    }
}
