/*
 * Retrofit GET to the URL passed in, with the body ignored.
 */
package app.analytics;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

interface RequestApi
{
    @GET
    Call<Void> sendRequest(@Url String query );
}
