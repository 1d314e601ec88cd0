/*
 * Fixed set of trackable events, each carrying the name string that RequestSender passes to the
 * URL builder.
 */
package app.analytics;

public enum EventType
{
    PAGE_VIEWS_EVENT( "pageviews" ),
    READ_TOP_EVENT( "read_top" ),
    READ_MIDDLE_EVENT( "read_middle" ),
    READ_BOTTOM_EVENT( "read_bottom" ),
    READ_FINISHED_EVENT( "read_finished" );

    private String eventName;

    EventType(String eventName )
    {
        this.eventName = eventName;
    }

    public String getEventName()
    {
        return eventName;
    }
}
