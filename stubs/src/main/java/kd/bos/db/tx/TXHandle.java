// Stand-in for the platform's transaction handle: commits on close unless marked for rollback.
package kd.bos.db.tx;

import kd.bos.db.DB;

public class TXHandle implements AutoCloseable {
    private final boolean outermost;
    private final java.sql.Savepoint savepoint;
    private boolean rollback;

    public TXHandle(boolean outermost, java.sql.Savepoint savepoint) {
        this.outermost = outermost;
        this.savepoint = savepoint;
    }

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    public boolean isOutermost() {
        return outermost;
    }

    public java.sql.Savepoint getSavepoint() {
        return savepoint;
    }

    @Override
    public void close() {
        DB.endTransaction(this);
    }
}
