/*
 * Stand-in for the Gemius audience SDK, which no registry here serves. It accepts the settings
 * and the events and keeps the events in memory; it sends nothing. Where audience hits go.
 */
package com.gemius.sdk.audience;

public final class AudienceConfig {
    private static final AudienceConfig singleton = new AudienceConfig();
    private String hitCollectorHost;
    private String scriptIdentifier;

    public static AudienceConfig getSingleton() {
        return singleton;
    }

    public void setHitCollectorHost(String host) {
        hitCollectorHost = host;
    }

    public void setScriptIdentifier(String identifier) {
        scriptIdentifier = identifier;
    }

    public String getScriptIdentifier() {
        return scriptIdentifier;
    }
}
