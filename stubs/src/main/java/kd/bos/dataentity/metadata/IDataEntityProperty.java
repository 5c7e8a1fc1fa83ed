// Stand-in for the platform's entity property contract.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    String getAlias();
}
