// Stand-in for the platform's selected rows of a list.
package kd.bos.list;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
}
