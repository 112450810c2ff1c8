// Stand-in: makes in-memory data sets.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class Algo {
    public static Algo create(String name) {
        return new Algo();
    }

    public DataSet createDataSet(Input[] inputs) {
        List<Object[]> rows = new ArrayList<>();
        for (Input in : inputs) {
            rows.addAll(in.getRows());
        }
        return new DataSet(inputs[0].getRowMeta(), rows);
    }
}
