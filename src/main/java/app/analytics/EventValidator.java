/*
 * Checks a page event before its query is built, returning the first failing ResultCode and
 * leaving a message in errorMessage. The checks run in order: required PageData fields, event
 * type, value types, url, then page title.
 */
package app.analytics;

import java.util.Map;

public class EventValidator {
    /**
     * Set only on failure; a passing call leaves the previous message in place.
     */
    public String errorMessage;

    public EventValidator() {
        this.errorMessage = "";
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Any value that is neither String nor String[], null included, makes the map invalid; a null
     * map counts as valid here.
     */
    public final boolean hasInvalidValues(Map<String, Object> additionalParams) {
        if (additionalParams == null) {
            return false;
        }
        for (String key : additionalParams.keySet()) {
            Object value = additionalParams.get(key);
            if (!(value instanceof String || value instanceof String[])) {
                return true;
            }
        }

        return false;
    }

    public ResultCode validate(EventType eventType,
                               PageData pageData,
                               Map<String, Object> additionalParams) {
        if (!pageData.checkRequiredFields()) {
            errorMessage = pageData.getErrorMessage();
            return ResultCode.REQUIRE_PARAMS_ERROR;
        }

        if (eventType == null) {
            errorMessage = "Event is null";
            return ResultCode.EVENT_TYPE_ERROR;
        }

        if (hasInvalidValues(additionalParams)) {
            errorMessage = "additional fields invalid params. Should be string or array of string";
            return ResultCode.INVALID_ADDITIONAL_FIELD_ERROR;
        }

        // A null map passes hasInvalidValues and has no url.
        if (additionalParams == null || additionalParams.get(PageData.urlKey) == null || !(additionalParams.get(PageData.urlKey) instanceof String)) {
            errorMessage = "url is null";
            return ResultCode.URL_ERROR;
        }

        // e.g. a map holding only url "x" gets past the url check and returns PAGE_TITLE_ERROR
        // here.
        if (additionalParams.get(PageData.pageKey) == null || !(additionalParams.get(PageData.pageKey) instanceof String)) {
            errorMessage = "page title is null";
            return ResultCode.PAGE_TITLE_ERROR;
        }

        return ResultCode.NO_ERROR;
    }
}
