/*
 * Database routes of the treasury data.
 */
package kd.tmc.bei.common.constants;

import kd.bos.db.DBRoute;

public class DBRouteConst {
    public static final DBRoute TMC = DBRoute.of("tmc");
}
