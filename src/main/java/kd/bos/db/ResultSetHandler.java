/*
 * Callback that turns an open result set into a query's result.
 */
package kd.bos.db;

import java.sql.ResultSet;

public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws Exception;
}
