package com.selbero.azimov.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A SQL statement built piece by piece, with the values of its ? placeholders kept beside it in
 * the order they are appended.
 */
public class SqlQuery {

    private final StringBuilder mSql = new StringBuilder();

    private final List<String> mArgs = new ArrayList<>();

    public SqlQuery() {
    }

    /**
     * Appends SQL text as it is.
     */
    public void sqlAppend(String sql) {
        mSql.append(sql);
    }

    /**
     * Appends the value of the next ? placeholder.
     */
    public void sqlArgsAppend(String arg) {
        mArgs.add(arg);
    }

    public String getSql() {
        return mSql.toString();
    }

    /**
     * @return the placeholder values, in order (empty when there are none)
     */
    public String[] getArgs() {
        return mArgs.toArray(new String[0]);
    }
}
