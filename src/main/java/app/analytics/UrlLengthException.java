package app.analytics;

/**
 * Thrown when a request URL is longer than the analytics server accepts, so it is not sent.
 */
public class UrlLengthException extends Exception
{
    /**
     * The message goes unchanged to Exception as its detail message.
     */
    public UrlLengthException( String message )
    {
        super( message );
    }
}
