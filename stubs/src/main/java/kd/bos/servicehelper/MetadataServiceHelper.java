// Stand-in: entity types come from metadata/<id>.json on the classpath.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.stub.Meta;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entityId) {
        return Meta.type(entityId);
    }
}
