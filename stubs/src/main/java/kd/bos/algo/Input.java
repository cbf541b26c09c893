// Stand-in for the host platform: a source of rows for a data set job.
package kd.bos.algo;

import java.io.Serializable;

public interface Input extends Serializable {

    RowMeta getRowMeta();
}
