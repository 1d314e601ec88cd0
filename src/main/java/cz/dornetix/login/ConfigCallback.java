/*
 * Callback reporting whether an authorization service configuration is available after a fetch
 * attempt.
 */
package cz.dornetix.login;

interface ConfigCallback
{
    void onConfigReady(boolean success);
}
