package com.tordafen.cert.validator.org.bouncycastle.i18n;

import java.util.Locale;

/**
 * Base class for all exceptions with localized messages. Its message is the "text" entry of the
 * error bundle in the default locale.
 */
public class LocalizedException extends Exception
{
    private static final long serialVersionUID = -2346851326004327613L;

    protected final ErrorBundle message;

    /**
     * Constructs a new LocalizedException with the specified localized message.
     * 
     * @param message the {@link ErrorBundle} that contains the message for the exception
     */
    public LocalizedException(ErrorBundle message)
    {
        this(message, null);
    }

    /**
     * Constructs a new LocalizedException with the specified localized message and cause.
     * 
     * @param message the {@link ErrorBundle} that contains the message for the exception
     * @param throwable the cause of the exception
     */
    public LocalizedException(ErrorBundle message, Throwable throwable)
    {
        super(message.getText(Locale.getDefault()), throwable);
        this.message = message;
    }

    /**
     * Returns the localized error message of the exception.
     * 
     * @return the localized error message as {@link ErrorBundle}
     */
    public ErrorBundle getErrorMessage()
    {
        return message;
    }
}
