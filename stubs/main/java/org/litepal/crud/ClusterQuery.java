/*
 * Stand-in for LitePal's org.litepal.crud.ClusterQuery (the LitePal library is not served here).
 */
package org.litepal.crud;

import java.util.List;

/**
 * A query being built by DataSupport.where(...): the conditions and an optional order.
 */
public class ClusterQuery {

    final String[] conditions;
    String orderBy;

    ClusterQuery(String[] conditions) {
        this.conditions = conditions;
    }

    /** Raw ORDER BY text, e.g. "sleep_time_stamp ASC". */
    public ClusterQuery order(String column) {
        orderBy = column;
        return this;
    }

    /** One object of modelClass per matching row; an empty list when nothing matches. */
    public <T> List<T> find(Class<T> modelClass) {
        return DataSupport.query(modelClass, conditions, orderBy);
    }
}
