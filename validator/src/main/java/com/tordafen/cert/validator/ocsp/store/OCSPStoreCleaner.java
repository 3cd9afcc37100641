/*
 * Removes expired OCSP responses from a store. It fetches the responses the selector picks and
 * marks one for deletion when no single response has a nextUpdate after the cutoff date. The
 * marked responses are then removed from the store and returned as a list.
 */
package com.tordafen.cert.validator.ocsp.store;

import com.tordafen.cert.validator.ocsp.OCSPValidatorUtils;
import com.tordafen.commons.utils.LPLogger;
import com.tordafen.fileutils.codecs.BinaryCodecs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.SingleResp;

public class OCSPStoreCleaner implements OCSPStoreHandler {
  private static final LPLogger logger = LPLogger.getLogger(OCSPStoreCleaner.class);

  private Date date;

  public OCSPStoreCleaner(Date date) {
    this.date = date;
  }

  public Collection<OCSPRespInfo> handle(OCSPStore ocspStore, OCSPRespSelector ocspRespSelector)
      throws OCSPStoreException {
    Collection<OCSPRespInfo> deletedOCSPResponses = new ArrayList<OCSPRespInfo>();

    Collection<OCSPRespInfo> ocspResponses = ocspStore.getResponses(ocspRespSelector);

    for (OCSPRespInfo ocspRespInfo : ocspResponses) {
      boolean deleteResp = true;

      try {
        BasicOCSPResp basicOCSPResp = OCSPValidatorUtils.getBasicOCSPResp(ocspRespInfo.getOCSPResp());

        SingleResp[] singleResponses = basicOCSPResp.getResponses();

        for (int index = 0; index < singleResponses.length; index++) {
          Date nextUpdate = singleResponses[index].getNextUpdate();

          // A missing nextUpdate keeps the whole response, as does any later one; e.g. with a noon
          // cutoff, single responses expiring at 11:00 and 13:00 keep it, while 10:00 and 11:00
          // mark it for deletion.
          if ((nextUpdate == null) || (nextUpdate.after(date))) {
            deleteResp = false;

            break;
          }
        }
      } catch (Exception exception) {
        // deleteResp is still true here, so a response that cannot be read or parsed is deleted as
        // well.
        if (ocspRespInfo.getDigestValue() == null) {
          logger.warn("Cannot process the OCSP response", exception);
        }
        else {
          logger.warn("Cannot process the OCSP response " + BinaryCodecs.HEX.encode(ocspRespInfo.getDigestValue()),
              exception);
        }
      }

      if (deleteResp) {
        deletedOCSPResponses.add(ocspRespInfo);
      }
    }

    // Removal starts only after the scan; the returned list still includes entries whose removal
    // failed.
    for (OCSPRespInfo ocspRespInfo : deletedOCSPResponses) {
      if (!ocspStore.removeResponse(ocspRespInfo)) {
        if (ocspRespInfo.getDigestValue() == null) {
          logger.warn("Cannot remove the OCSP response");
        }
        else {
          logger.warn("Cannot remove the OCSP response " + BinaryCodecs.HEX.encode(ocspRespInfo.getDigestValue()));
        }
      }
    }

    return deletedOCSPResponses;
  }
}
