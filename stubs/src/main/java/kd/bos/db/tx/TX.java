// Stand-in for the platform's transaction scopes on the one store connection of the thread.
package kd.bos.db.tx;

import kd.bos.db.DB;

public class TX {
    /** Joins the open transaction, or opens one. */
    public static TXHandle required() {
        return DB.beginTransaction(false);
    }

    /** Opens a nested scope that rolls back on its own (a savepoint inside an open transaction). */
    public static TXHandle requiresNew() {
        return DB.beginTransaction(true);
    }
}
