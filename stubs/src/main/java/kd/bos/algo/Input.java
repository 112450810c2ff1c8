// Stand-in: an input of an in-memory data set.
package kd.bos.algo;

import java.util.Collection;

public interface Input {
    RowMeta getRowMeta();

    Collection<Object[]> getRows();
}
