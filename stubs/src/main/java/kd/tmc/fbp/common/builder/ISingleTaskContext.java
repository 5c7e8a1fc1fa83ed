// Stand-in for the shared treasury framework's formula context: the entity the formula reads.
package kd.tmc.fbp.common.builder;

import kd.bos.entity.MainEntityType;

public interface ISingleTaskContext {
    void setSrcEntityType(MainEntityType entityType);
}
