package com.tordafen.cert.validator.org.bouncycastle.i18n;

import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.TimeZone;

/**
 * It is an auxiliary class which defines the common la functionality for
 * various types of message bundle.
 * <p>
 * This class extends the {@link com.tordafen.cert.validator.org.bouncycastle.i18n.TextBundle TextBundle}
 * class and use "title" as the value of message bundle entry name.
 * 
 * @see com.tordafen.cert.validator.org.bouncycastle.i18n.TextBundle TextBundle
 * @see com.tordafen.cert.validator.org.bouncycastle.i18n.ErrorBundle ErrorBundle
 * 
 */
public class MessageBundle extends TextBundle
{
    /**
     * Entry key read by both getTitle overloads. Subclasses add their own keys, such as "summary"
     * and "details", next to this one and the inherited "text".
     */
    public static final String TITLE_ENTRY = "title";

    /**
     * Creates a new message bundle by using the specified
     * <code>resource</code> and <code>id</code>.
     * 
     * @param resource the resource name of the message bundle
     * @param id the id of the message bundle
     * @see com.tordafen.cert.validator.org.bouncycastle.i18n.LocalizedMessage#LocalizedMessage(String resource,
     *      String id) LocalizedMessage
     */
    public MessageBundle(String resource, String id)
    {
        // All four constructors pass their arguments straight to TextBundle. Any encoding or
        // argument handling happens there, not here.
        super(resource, id);
    }

    /**
     * Creates a new message bundle by using the specified
     * <code>resource</code>, <code>id</code> and the specified
     * <code>encoding</code>.
     * 
     * @param resource the resource name of the message bundle
     * @param id the id of the message bundle
     * @param encoding the encoding of the id
     * @throws UnsupportedEncodingException if encoding of the id is unsupported
     * 
     * @see com.tordafen.cert.validator.org.bouncycastle.i18n.LocalizedMessage#LocalizedMessage(String resource,
     *      String id, String encoding) LocalizedMessage
     */
    public MessageBundle(String resource, String id, String encoding)
        throws UnsupportedEncodingException
    {
        // Propagates UnsupportedEncodingException from the superclass unchanged.
        super(resource, id, encoding);
    }

    /**
     * Creates a new message bundle by using the specified
     * <code>resource</code>, <code>id</code> and the specified
     * <code>arguments</code>.
     * 
     * @param resource the resource name of the message bundle
     * @param id the id of the message bundle
     * @param arguments arguments for this message bundle
     * @see com.tordafen.cert.validator.org.bouncycastle.i18n.LocalizedMessage#LocalizedMessage(String resource,
     *      String id, String encoding) LocalizedMessage
     */
    public MessageBundle(String resource, String id, Object[] arguments)
    {
        super(resource, id, arguments);
    }

    /**
     * Creates a new message bundle by using the specified
     * <code>resource</code>, <code>id</code> , <code>encoding</code> and the
     * specified <code>arguments</code>.
     * 
     * @param resource the resource name of the message bundle
     * @param id the id of the message bundle
     * @param encoding the encoding of the id
     * @param arguments arguments for this message bundle
     * @throws UnsupportedEncodingException if encoding of the id is unsupported
     * 
     * @see com.tordafen.cert.validator.org.bouncycastle.i18n.LocalizedMessage#LocalizedMessage(String resource,
     *      String id, String encoding) LocalizedMessage
     */
    public MessageBundle(String resource, String id, String encoding,
        Object[] arguments) throws UnsupportedEncodingException
    {
        super(resource, id, encoding, arguments);
    }

    /**
     * Return the title entry's content of the message bundle in specific
     * locale.
     * 
     * @param loc specific locale
     * @param timezone TimeZone information
     * @return required title entry
     * @see com.tordafen.cert.validator.org.bouncycastle.i18n.LocalizedMessage#getEntry(String key, Locale loc, TimeZone timezone)
     *      LocalizedMessage
     * 
     */
    public String getTitle(Locale loc, TimeZone timezone)
    {
        // Same lookup as getText, but under the title key. The timezone only affects formatting
        // done inside getEntry.
        return getEntry(TITLE_ENTRY, loc, timezone);
    }

    /**
     * Return the title entry's content of the message bundle in specific
     * locale.
     * 
     * @param loc specific locale
     * @see com.tordafen.cert.validator.org.bouncycastle.i18n.LocalizedMessage#getEntry(String key, Locale loc)
     *      LocalizedMessage
     * 
     */
    public String getTitle(Locale loc)
    {
        // Uses the JVM default zone as it is at call time. Changing the default between calls
        // changes the formatted result.
        return getEntry(TITLE_ENTRY, loc, TimeZone.getDefault());
    }
}
