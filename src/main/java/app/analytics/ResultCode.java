/*
 * Validation outcomes; IoSdk sends an event only for NO_ERROR.
 */
package app.analytics;

enum ResultCode
{
    REQUIRE_PARAMS_ERROR,
    NO_ERROR,
    EVENT_TYPE_ERROR,
    URL_ERROR,
    PAGE_TITLE_ERROR,
    INVALID_ADDITIONAL_FIELD_ERROR
}
