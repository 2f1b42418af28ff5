package com.selbero.azimov.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The column list of a SELECT, and the position of each column in the rows it gives.
 *
 * A column is an expression with an optional alias: "map_region.name", "map_region.serial _id",
 * "serial as _id". index() finds a column by the whole text, the expression, or the alias; and a
 * bare name ("tiles_url") also finds the column whose expression ends in ".tiles_url".
 */
public class Projection {

    /**
     * "expression alias" or "expression AS alias"
     */
    private static final Pattern ALIASED = Pattern.compile("(?i)^(.+?)\\s+(?:as\\s+)?(\\w+)$");

    private final List<String> mColumns = new ArrayList<>();

    public Projection(String... columns) {
        mColumns.addAll(Arrays.asList(columns));
    }

    /**
     * @return the columns joined for a SELECT, "a, b, c"
     */
    public String columnsSql() {
        return TextUtils.join(", ", mColumns);
    }

    /**
     * Adds the column at the end, unless it is there already.
     */
    public void addColumn(String column) {
        if (!mColumns.contains(column)) {
            mColumns.add(column);
        }
    }

    /**
     * @return the position of the column, or -1 if there is none of that name
     */
    public int index(String name) {
        for (int i = 0; i < mColumns.size(); i++) {
            final String column = mColumns.get(i);
            if (column.equals(name) || expression(column).equals(name) || name.equals(alias(column))) {
                return i;
            }
        }
        if (name.indexOf('.') < 0) {
            for (int i = 0; i < mColumns.size(); i++) {
                final String expression = expression(mColumns.get(i));
                if (expression.endsWith("." + name)) {
                    return i;
                }
            }
        }
        return -1;
    }

    private static String expression(String column) {
        Matcher m = ALIASED.matcher(column.trim());
        return m.matches() ? m.group(1) : column.trim();
    }

    private static String alias(String column) {
        Matcher m = ALIASED.matcher(column.trim());
        return m.matches() ? m.group(2) : null;
    }
}
