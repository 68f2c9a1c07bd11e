package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Deque;

import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;

/**
 * One transaction: its connection opens with the first DB call inside it. close commits, or rolls
 * back when a DB call inside it failed.
 */
public class TXHandle implements AutoCloseable {
    private final Deque<TXHandle> stack;
    private Connection connection;
    private boolean rollback;

    TXHandle(Deque<TXHandle> stack) {
        this.stack = stack;
    }

    public Connection getConnection(DBRoute route) throws SQLException {
        if (connection == null) {
            connection = route.getConnection();
            connection.setAutoCommit(false);
        }
        return connection;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        stack.remove(this);
        if (connection == null) {
            return;
        }
        try (Connection c = connection) {
            if (rollback) {
                c.rollback();
            } else {
                c.commit();
            }
        } catch (SQLException e) {
            throw new KDException("transaction end failed: " + e.getMessage(), e);
        }
    }
}
