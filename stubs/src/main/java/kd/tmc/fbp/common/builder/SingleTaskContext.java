// Stand-in for the shared treasury framework's formula context.
package kd.tmc.fbp.common.builder;

import kd.bos.entity.MainEntityType;

public class SingleTaskContext implements ISingleTaskContext {
    private MainEntityType srcEntityType;

    @Override
    public void setSrcEntityType(MainEntityType entityType) {
        this.srcEntityType = entityType;
    }
}
