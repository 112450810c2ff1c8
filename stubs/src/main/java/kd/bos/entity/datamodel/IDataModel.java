// Stand-in of the platform's form data model.
package kd.bos.entity.datamodel;

public interface IDataModel {
    void setValue(String key, Object value, int row);
}
