// Stand-in of the platform's property contract: a named field of an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    kd.bos.dataentity.entity.LocaleString getDisplayName();
}
