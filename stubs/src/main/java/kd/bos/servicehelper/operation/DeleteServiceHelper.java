// Stand-in for the platform's delete service.
package kd.bos.servicehelper.operation;

import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        return ORM.delete(entity, filters);
    }
}
