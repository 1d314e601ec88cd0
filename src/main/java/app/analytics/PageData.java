/*
 * Holds page fields in static variables shared by every instance; they are set from ConfigBuilder
 * and the url setters and read by ApiHelper.buildPageUrl. Only errorMessage belongs to an
 * instance, and checkRequiredFields fills it for EventValidator.
 */
package app.analytics;

public class PageData {
    /**
     * Keys that EventValidator looks up in the extra-parameter map for the url and the page title.
     */
    public static String urlKey = "url";
    public static String pageKey = "page";
    public static String platform;
    /**
     * Both start as empty strings until setPreviousUrl or setCurrentUrl runs.
     */
    public static String previousUrl = "";
    public static String currentUrl = "";
    public static String referrer;
    public static String domain;
    public static String debugId;
    public String errorMessage;

    public static String getPreviousUrl() {
        return previousUrl;
    }

    public static void setDebugId(String debugId) {
        PageData.debugId = debugId;
    }

    public static void setDomain(String domain) {
        PageData.domain = domain;
    }

    public static void setPlatform(String platform) {
        PageData.platform = platform;
    }

    public static void setPreviousUrl(String previousUrl) {
        PageData.previousUrl = previousUrl;
    }

    public static void setCurrentUrl(String currentUrl) {
        PageData.currentUrl = currentUrl;
    }


    public static void setReferrer(String referrer) {
        PageData.referrer = referrer;
    }

    public String getDebugId() {
        return debugId;
    }

    public String getDomain() {
        return domain;
    }

    /**
     * Empty until checkRequiredFields fails, and never null.
     */
    public String getErrorMessage() {
        return errorMessage == null ? "" : errorMessage;
    }

    public String getPlatform() {
        return platform;
    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    public String getReferrer() {
        return referrer;
    }

    /**
     * Lists each missing field quoted and comma-separated, then drops the last comma. For example,
     * with platform set but referrer and domain null, the message is Required field(-s)
     * 'referrer','domain' missing. Returns true without touching errorMessage when all three
     * fields are set.
     */
    public boolean checkRequiredFields() {
        StringBuilder requiredField = new StringBuilder();
        if (platform == null) {
            requiredField.append("'platform',");
        }
        if (referrer == null) {
            requiredField.append("'referrer',");
        }
        if (domain == null) {
            requiredField.append("'domain',");
        }

        if (requiredField.length() == 0) {
            return true;
        }
        requiredField.deleteCharAt(requiredField.length() - 1);
        errorMessage = "Required field(-s) " + requiredField.append(" missing").toString();
        return false;
    }
}
