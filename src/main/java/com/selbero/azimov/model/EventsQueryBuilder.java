package com.selbero.azimov.model;

import com.selbero.azimov.util.SqlQuery;

/**
 * Builds the query of a list of events: column 0 (_id) is the event serial.
 */
public class EventsQueryBuilder {

    /** The is_whatson value the events must have, or null for all events */
    private Boolean mIsWhatson;

    /** The ORDER BY clause, without the keywords */
    private String mOrderBy = "event.time_start, event.sort_order, event.name";

    public EventsQueryBuilder() {
    }

    /**
     * @param isWhatson only the events that are (true) or are not (false) in the "what's on" list
     */
    public EventsQueryBuilder withIsWhatson(boolean isWhatson) {
        mIsWhatson = isWhatson;
        return this;
    }

    /**
     * @param orderBy the ORDER BY clause (it may end with a LIMIT)
     */
    public EventsQueryBuilder withOrderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    public SqlQuery getSqlQuery() {
        final SqlQuery query = new SqlQuery();
        query.sqlAppend("SELECT event.serial AS _id, event.name FROM event");
        if (mIsWhatson != null) {
            query.sqlAppend(" WHERE event.is_whatson = ?");
            query.sqlArgsAppend(mIsWhatson ? "1" : "0");
        }
        query.sqlAppend(" ORDER BY " + mOrderBy);
        return query;
    }
}
