// Stand-in for the platform's link set of an entity: the tracker table (tc) and the link tables (lk) of its links.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

public class LinkSetElement {
    private String trackerTable;
    private List<LinkSetItemElement> items = new ArrayList<>();

    public String getTrackerTable() {
        return trackerTable;
    }

    public void setTrackerTable(String trackerTable) {
        this.trackerTable = trackerTable;
    }

    public List<LinkSetItemElement> getItems() {
        return items;
    }

    public void setItems(List<LinkSetItemElement> items) {
        this.items = items;
    }
}
