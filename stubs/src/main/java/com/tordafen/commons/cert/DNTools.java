/* Stand-in for the maker's commons library (com.tordafen.commons), not served by any registry: only the members this project calls. */
package com.tordafen.commons.cert;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * LDAP distinguished name helpers.
 * <p>
 * An LDAP DN is written from its most specific RDN to its most general one
 * (CN=CA,O=Org,C=FR). A reversed DN is written the other way round (C=FR,O=Org,CN=CA).
 * </p>
 */
public final class DNTools {

    /** Rank of the usual attribute types, from the most general (0) to the most specific. */
    private static final Map<String, Integer> RANKS = Map.ofEntries(
            Map.entry("C", 0), Map.entry("DC", 0),
            Map.entry("ST", 1), Map.entry("L", 2),
            Map.entry("O", 3), Map.entry("OU", 4),
            Map.entry("CN", 5), Map.entry("UID", 5), Map.entry("SERIALNUMBER", 5),
            Map.entry("E", 5), Map.entry("EMAILADDRESS", 5));

    private DNTools() {
    }

    /**
     * Tells whether a DN is written from its most general RDN, for example C=FR,O=Org,CN=CA.
     * A DN with fewer than two RDNs, or whose first or last attribute type is not a usual one,
     * is not reversed.
     *
     * @param dn the DN
     * @return true if the DN is reversed
     * @throws InvalidNameException if the DN cannot be parsed
     */
    public static boolean isDNReversed(String dn) throws InvalidNameException {
        List<Rdn> rdns = new LdapName(dn).getRdns();
        if (rdns.size() < 2) {
            return false;
        }
        // LdapName lists the RDNs from right to left: the first written RDN is the last one.
        Integer firstRank = RANKS.get(rdns.get(rdns.size() - 1).getType().toUpperCase(Locale.ROOT));
        Integer lastRank = RANKS.get(rdns.get(0).getType().toUpperCase(Locale.ROOT));
        return firstRank != null && lastRank != null && firstRank < lastRank;
    }

    /**
     * Turns the order of the RDNs of a DN round.
     *
     * @param dn the DN
     * @return the DN with its RDNs in the opposite order
     * @throws InvalidNameException if the DN cannot be parsed
     */
    public static String reverseDN(String dn) throws InvalidNameException {
        List<Rdn> rdns = new ArrayList<>(new LdapName(dn).getRdns());
        Collections.reverse(rdns);
        return new LdapName(rdns).toString();
    }
}
