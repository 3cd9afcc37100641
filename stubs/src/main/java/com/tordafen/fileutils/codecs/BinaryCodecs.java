/* Stand-in for the maker's fileutils library (com.tordafen.fileutils), not served by any registry: only the members this project calls. */
package com.tordafen.fileutils.codecs;

import java.util.Base64;
import java.util.HexFormat;

/**
 * Text encodings of binary data.
 */
public enum BinaryCodecs {

    /** Hexadecimal: encodes in lower case, decodes either case. */
    HEX {
        @Override
        public String encode(byte[] data) {
            return HexFormat.of().formatHex(data);
        }

        @Override
        public byte[] decode(String text) {
            return HexFormat.of().parseHex(text);
        }
    },

    /** Base64 (RFC 4648, no line breaks). */
    BASE64 {
        @Override
        public String encode(byte[] data) {
            return Base64.getEncoder().encodeToString(data);
        }

        @Override
        public byte[] decode(String text) {
            return Base64.getDecoder().decode(text);
        }
    };

    /**
     * @param data the binary data
     * @return the text form
     */
    public abstract String encode(byte[] data);

    /**
     * @param text the text form
     * @return the binary data
     * @throws IllegalArgumentException if the text is not valid in this encoding
     */
    public abstract byte[] decode(String text);
}
