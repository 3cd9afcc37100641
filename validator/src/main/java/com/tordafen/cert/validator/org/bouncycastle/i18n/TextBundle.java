package com.tordafen.cert.validator.org.bouncycastle.i18n;

import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.TimeZone;

import org.bouncycastle.i18n.LocalizedMessage;

/**
 * It is an auxiliary class which defines the common la functionality for
 * various types of message bundle.
 * <p>
 * This class extends the {@link com.tordafen.cert.validator.org.bouncycastle.i18n.LocalizedMessage LocalizedMessage}
 * class and use "text" as the value of message bundle entry name.
 * 
 * @see com.tordafen.cert.validator.org.bouncycastle.i18n.LocalizedMessage LocalizedMessage
 */
public class TextBundle extends LocalizedMessage
{
    /**
     * Entry key read by both getText overloads. Subclasses inherit it, so every bundle in this
     * hierarchy can also serve a "text" entry.
     */
    public static final String TEXT_ENTRY = "text";

    /**
     * Creates a new message bundle by using the specified
     * <code>resource</code> and <code>id</code>.
     * 
     * @param resource the resource name of the message bundle
     * @param id the id of the message bundle
     * @see com.tordafen.cert.validator.org.bouncycastle.i18n.LocalizedMessage#LocalizedMessage(String resource,
     *      String id) LocalizedMessage
     */
    public TextBundle(String resource, String id)
    {
        // The constructors forward unchanged to LocalizedMessage. This class keeps no state
        // besides the constant key.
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
    public TextBundle(String resource, String id, String encoding)
        throws UnsupportedEncodingException
    {
        // UnsupportedEncodingException comes from the superclass when the given encoding name is
        // not supported.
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
    public TextBundle(String resource, String id, Object[] arguments)
    {
        // The argument array is handed on as is. Any formatting of it happens in getEntry.
        super(resource, id, arguments);
    }

    /**
     * Creates a new message bundle by using the specified
     * <code>resource</code>, <code>id</code>, the specified
     * <code>encoding</code> and the specified <code>arguments</code>.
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
    public TextBundle(String resource, String id, String encoding,
        Object[] arguments) throws UnsupportedEncodingException
    {
        // Combines the encoding and argument forms. It can still throw
        // UnsupportedEncodingException.
        super(resource, id, encoding, arguments);
    }

    /**
     * Return the text entry's content of the message bundle in specific locale.
     * 
     * @param loc specific locale
     * @param timezone TimeZone information
     * @return required text entry
     * 
     * @see com.tordafen.cert.validator.org.bouncycastle.i18n.LocalizedMessage#getEntry(String key, Locale loc, TimeZone timezone)
     *      LocalizedMessage
     */
    public String getText(Locale loc, TimeZone timezone)
    {
        // Only the key is fixed here. Locale and timezone are passed through unchanged.
        return getEntry(TEXT_ENTRY, loc, timezone);
    }

    /**
     * Return the text entry's content of the message bundle in specific locale.
     * 
     * @param loc specific locale
     * @return required text entry
     * @see com.tordafen.cert.validator.org.bouncycastle.i18n.LocalizedMessage#getEntry(String key, Locale loc)
     *      LocalizedMessage
     */
    public String getText(Locale loc)
    {
        // The default zone is fetched per call, not cached at construction.
        return getEntry(TEXT_ENTRY, loc, TimeZone.getDefault());
    }
}
