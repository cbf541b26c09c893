// Stand-in for the host platform: a multilingual text.
package kd.bos.dataentity.entity;

import java.io.Serializable;

public interface ILocaleString extends Serializable {

    String getLocaleValue();
}
