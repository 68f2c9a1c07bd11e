package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Names a database. Every route here reaches the one PostgreSQL database given by the system
 * properties db.url, db.user and db.password.
 */
public class DBRoute {
    public static final DBRoute meta = new DBRoute("meta");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(System.getProperty("db.url", "jdbc:postgresql://localhost:5432/kdbos"),
                System.getProperty("db.user", "kdbos"), System.getProperty("db.password", "kdbos"));
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
