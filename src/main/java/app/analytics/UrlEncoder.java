package app.analytics;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Encodes a value placed in a request query, so that its own separators (",", ":", "[", "]", "&")
 * and spaces cannot break the query apart.
 */
class UrlEncoder
{
    /**
     * A null value becomes an empty string, so the query keeps the parameter with no value.
     */
    static String encode( String value )
    {
        if( value == null )
        {
            return "";
        }
        try
        {
            // URLEncoder writes a space as "+". "%20" is read as a space in any part of a URL.
            return URLEncoder.encode( value, "UTF-8" ).replace( "+", "%20" );
        } catch( UnsupportedEncodingException e )
        {
            return value;
        }
    }
}
