/*
 * Holds the project id and user key in static fields, so each construction replaces the values
 * that every getter and request builder reads.
 */
package app.analytics;

public class Credentials {
    public static String projectId;
    public static String userKey;

    public Credentials(String projectId, String userKey) {
        Credentials.projectId = projectId;
        Credentials.userKey = userKey;
    }

    public static String getUserKey() {
        return userKey;
    }

    public static String getProjectId() {
        return projectId;
    }
}
