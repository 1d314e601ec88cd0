/*
 * Collects the referrer, domain and debug id for page events and copies each value into the static
 * PageData fields at once; the setters return this for chaining.
 */
package app.analytics;

public class ConfigBuilder {
    public String referrer = "app";
    public String domain;
    public final String platform = "Android";
    public String debugId;

    /**
     * Also resets PageData.domain to null until withDomain is called.
     */
    public ConfigBuilder() {
        PageData.setPlatform(platform);
        PageData.setReferrer(referrer);
        PageData.setDomain(domain);
    }

    public ConfigBuilder withDebugId(String debugId) {
        this.debugId = debugId;
        PageData.setDebugId(debugId);
        return this;
    }

    public ConfigBuilder withDomain(String domain) {
        this.domain = domain;
        PageData.setDomain(domain);
        return this;
    }

    public ConfigBuilder withReferrer(String referrer) {
        this.referrer = referrer;
        PageData.setReferrer(referrer);
        return this;
    }
}
