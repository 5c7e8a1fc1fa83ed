// Stand-in for the platform's database access: one H2 database in memory, a connection per thread.
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;

public class DB {
    private static final String URL = "jdbc:h2:mem:bei;DB_CLOSE_DELAY=-1";
    private static final AtomicLong SEQUENCE = new AtomicLong(1_000_000L);
    private static final ThreadLocal<Connection> CONNECTION = new ThreadLocal<>();
    private static final ThreadLocal<Deque<TXHandle>> SCOPES = ThreadLocal.withInitial(ArrayDeque::new);
    private static final ThreadLocal<List<java.util.function.Consumer<Boolean>>> AFTER =
            ThreadLocal.withInitial(java.util.ArrayList::new);
    private static volatile boolean schemaReady;

    public static long genLongId(String name) {
        return SEQUENCE.incrementAndGet();
    }

    public static long genGlobalLongId() {
        return SEQUENCE.incrementAndGet();
    }

    /** Keeps new ids above an id that was given from outside. */
    public static void seenId(long id) {
        SEQUENCE.accumulateAndGet(id, Math::max);
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, new SqlParameter[0], handler);
    }

    /**
     * The route is ignored, so every query reaches the one H2 store, unlike the platform, where
     * the route picks the database.
     */
    public static <T> T query(DBRoute route, String sql, SqlParameter[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return handler.handle(ps.executeQuery());
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new KDBizException("SQL failed: " + sql + ": " + e.getMessage());
        }
    }

    public static boolean execute(DBRoute route, String sql, SqlParameter[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.execute();
        } catch (SQLException e) {
            throw new KDBizException("SQL failed: " + sql + ": " + e.getMessage());
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> rows) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (Object[] row : rows) {
                for (int i = 0; i < row.length; i++) {
                    ps.setObject(i + 1, toSql(row[i]));
                }
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new KDBizException("SQL failed: " + sql + ": " + e.getMessage());
        }
    }

    /** The store connection of this thread; the tables of schema.sql exist from the first call on. */
    public static Connection connection() {
        try {
            Connection conn = CONNECTION.get();
            if (conn == null) {
                conn = DriverManager.getConnection(URL, "sa", "");
                CONNECTION.set(conn);
            }
            if (!schemaReady) {
                synchronized (DB.class) {
                    if (!schemaReady) {
                        runScript(conn);
                        schemaReady = true;
                    }
                }
            }
            return conn;
        } catch (SQLException e) {
            throw new KDBizException("Store unavailable: " + e.getMessage());
        }
    }

    /** Empties the store: every table dropped, schema.sql run again on next use. */
    public static synchronized void reset() {
        try (Statement st = connection().createStatement()) {
            st.execute("DROP ALL OBJECTS");
        } catch (SQLException e) {
            throw new KDBizException("Store reset failed: " + e.getMessage());
        }
        schemaReady = false;
        SEQUENCE.set(1_000_000L);
    }

    public static TXHandle beginTransaction(boolean requiresNew) {
        Deque<TXHandle> scopes = SCOPES.get();
        try {
            Connection conn = connection();
            TXHandle handle;
            if (scopes.isEmpty()) {
                conn.setAutoCommit(false);
                handle = new TXHandle(true, null);
            } else {
                handle = new TXHandle(false, requiresNew ? conn.setSavepoint() : null);
            }
            scopes.push(handle);
            return handle;
        } catch (SQLException e) {
            throw new KDBizException("Transaction failed: " + e.getMessage());
        }
    }

    /** True while a transaction scope is open on this thread. */
    public static boolean inTransaction() {
        return !SCOPES.get().isEmpty();
    }

    /** Runs the hook when the open transaction ends, told whether it committed. */
    public static void afterTransaction(java.util.function.Consumer<Boolean> hook) {
        AFTER.get().add(hook);
    }

    public static void endTransaction(TXHandle handle) {
        Deque<TXHandle> scopes = SCOPES.get();
        if (!scopes.remove(handle)) {
            return;
        }
        try {
            Connection conn = connection();
            if (handle.isOutermost()) {
                if (handle.isRollback()) {
                    conn.rollback();
                } else {
                    conn.commit();
                }
                conn.setAutoCommit(true);
                List<java.util.function.Consumer<Boolean>> hooks = new java.util.ArrayList<>(AFTER.get());
                AFTER.get().clear();
                hooks.forEach(hook -> hook.accept(!handle.isRollback()));
            } else if (handle.getSavepoint() != null) {
                if (handle.isRollback()) {
                    conn.rollback(handle.getSavepoint());
                }
            } else if (handle.isRollback()) {
                // A joined scope that fails makes the whole transaction roll back.
                scopes.getLast().markRollback();
            }
        } catch (SQLException e) {
            throw new KDBizException("Transaction failed: " + e.getMessage());
        }
    }

    private static PreparedStatement prepare(String sql, SqlParameter[] params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, toSql(params[i].getValue()));
        }
        return ps;
    }

    private static Object toSql(Object value) {
        if (value instanceof SqlParameter) {
            return toSql(((SqlParameter) value).getValue());
        }
        if (value instanceof java.util.Date && !(value instanceof java.sql.Timestamp)) {
            return new java.sql.Timestamp(((java.util.Date) value).getTime());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        return value;
    }

    private static void runScript(Connection conn) throws SQLException {
        try (InputStream in = DB.class.getClassLoader().getResourceAsStream("schema.sql");
             Statement st = conn.createStatement()) {
            if (in == null) {
                return;
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            for (String sql : new String(out.toByteArray(), StandardCharsets.UTF_8).split(";")) {
                if (!sql.trim().isEmpty()) {
                    st.execute(sql);
                }
            }
        } catch (IOException e) {
            throw new SQLException(e);
        }
    }
}
