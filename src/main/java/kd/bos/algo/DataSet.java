package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

/**
 * The rows of a query, each a list of the selected values in order.
 */
public class DataSet implements Iterable<List<Object>>, AutoCloseable {
    private final List<List<Object>> rows;

    public DataSet(List<List<Object>> rows) {
        this.rows = rows;
    }

    @Override
    public Iterator<List<Object>> iterator() {
        return rows.iterator();
    }

    @Override
    public void close() {
        rows.clear();
    }
}
