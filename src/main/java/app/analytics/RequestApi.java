package app.analytics;

import rh.b_2;
import sh.f_2;
import sh.x_2;

/**
 * Retrofit-style service whose only call sends one request built from a full query string.
 */
interface RequestApi
{
    @f_2
    b_2<Void> sendRequest(@x_2 String query );
}
