package com.tordafen.cert.validator.org.bouncycastle.i18n;

import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.TimeZone;

/**
 * All error message bundles will be inherited from this class. It provides
 * message of summary entry and detail entry.
 * <p>
 * Error messages could format summary entry as location prefix of message. But
 * messages in detail entry are usually supposed to get messages in summary
 * entry more details.
 * <p>
 * Note: detail entry is optional for error messages.
 * 
 * @see com.tordafen.cert.validator.org.bouncycastle.i18n.MessageBundle MessageBundle
 */
public class ErrorBundle extends MessageBundle
{
    /**
     * Entry key passed to getEntry by both getSummary overloads. Renaming it changes which
     * resource entry is read.
     */
    public static final String SUMMARY_ENTRY = "summary";

    /**
     * Entry key for the detail text. Its value is "details", not "detail", and resource files must
     * use that spelling.
     */
    public static final String DETAIL_ENTRY = "details";

    /**
     * The constructors only forward to MessageBundle and add no state of their own.
     */
    public ErrorBundle(String resource, String id)
    {
        super(resource, id);
    }

    public ErrorBundle(String resource, String id, String encoding)
        throws UnsupportedEncodingException
    {
        super(resource, id, encoding);
    }

    public ErrorBundle(String resource, String id, Object[] arguments)
    {
        super(resource, id, arguments);
    }

    public ErrorBundle(String resource, String id, String encoding,
        Object[] arguments) throws UnsupportedEncodingException
    {
        super(resource, id, encoding, arguments);
    }

    /**
     * Return the summary entry's content of the message bundle in specific
     * locale.
     * 
     * @param loc specific locale
     * @param timezone TimeZone information
     * @return required summary entry
     */
    public String getSummary(Locale loc, TimeZone timezone)
    {
        return getEntry(SUMMARY_ENTRY, loc, timezone);
    }

    /**
     * Return the summary entry's content of the message bundle in specific
     * locale.
     * <p>
     * Note: <code>TimeZone.getDefault()</code> will be used to avoid utilizing
     * <code>TimeZone.setDefault(TimeZone zone)</code> accidentally.
     * 
     * @param loc specific locale
     * @return required summary entry
     */
    public String getSummary(Locale loc)
    {
        // The default zone is read on each call, so a later TimeZone.setDefault changes what
        // subsequent calls format.
        return getEntry(SUMMARY_ENTRY, loc, TimeZone.getDefault());
    }

    /**
     * Return the detail entry's content of the message bundle in specific
     * locale.
     * 
     * @param loc specific locale
     * @param timezone TimeZone information
     * @return required detail entry
     */
    public String getDetail(Locale loc, TimeZone timezone)
    {
        return getEntry(DETAIL_ENTRY, loc, timezone);
    }

    /**
     * Return the detail entry's content of the message bundle in specific
     * locale.
     * <p>
     * Note: <code>TimeZone.getDefault()</code> will be used to avoid utilizing
     * <code>TimeZone.setDefault(TimeZone zone)</code> accidentally.
     * 
     * @param loc specific locale
     * @return required detail entry
     */
    public String getDetail(Locale loc)
    {
        // Same default-zone rule as getSummary(Locale): the zone is read fresh on every call.
        return getEntry(DETAIL_ENTRY, loc, TimeZone.getDefault());
    }
}
