// Stand-in: listens to a grid's cells as they are packed for display.
package kd.bos.form.events;

import kd.bos.entity.datamodel.events.PackageDataEvent;

public interface PackageDataListener {
    void packageData(PackageDataEvent e);
}
