// Stand-in: entity types come from metadata/<id>.json on the classpath.
package kd.bos.entity;

import kd.bos.stub.Meta;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityId) {
        return Meta.type(entityId);
    }
}
