package kd.bos.db;

import java.sql.ResultSet;

/**
 * Turns the rows of a query into a result.
 */
@FunctionalInterface
public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws Exception;
}
