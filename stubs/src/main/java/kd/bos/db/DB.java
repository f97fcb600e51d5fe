/*
 * Stand-in for the host platform: the one H2 in-memory database of this JVM, opened on first use
 * with the entity schema (schema.sql), and the plain SQL helpers that the stand-in's ORM and data
 * sets run on.
 */
package kd.bos.db;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.h2.tools.RunScript;

public final class DB {

    private static Connection connection;
    private static final AtomicLong SEQ = new AtomicLong();

    private DB() {
    }

    public static synchronized Connection get() {
        if (connection == null) {
            try {
                connection = DriverManager.getConnection(
                        "jdbc:h2:mem:host;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
                try (Reader reader = new InputStreamReader(DB.class.getResourceAsStream("/schema.sql"), StandardCharsets.UTF_8)) {
                    RunScript.execute(connection, reader);
                }
                execute("CREATE ALIAS IF NOT EXISTS contains FOR 'kd.bos.db.DB.contains'", List.of());
            } catch (Exception e) {
                throw new IllegalStateException("cannot open the database", e);
            }
        }
        return connection;
    }

    /** Runs a SQL script file, such as a data script, on the database. */
    public static void runScript(Reader script) {
        try {
            RunScript.execute(get(), script);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** The expression function contains(text, part). */
    public static Boolean contains(String text, String part) {
        return text != null && part != null && text.contains(part);
    }

    /** A fresh name for a data set's table. */
    public static String newTable() {
        return "ds_" + SEQ.incrementAndGet();
    }

    public static String quote(String name) {
        return '"' + name.replace("\"", "\"\"") + '"';
    }

    public static void execute(String sql, List<Object> params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            ps.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static PreparedStatement prepare(String sql, List<Object> params) throws SQLException {
        PreparedStatement ps = get().prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            Object value = params.get(i);
            if (value instanceof Date && !(value instanceof java.sql.Date) && !(value instanceof Timestamp)) {
                value = new Timestamp(((Date) value).getTime());
            }
            ps.setObject(i + 1, value);
        }
        return ps;
    }
}
