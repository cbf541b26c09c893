// Stand-in for the host platform: a plain form view holding controls by key (used without a host).
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;

public class PlainFormView implements IFormView {
    private final Map<String, Control> controls = new HashMap<>();

    public void addControl(Control control) {
        controls.put(control.getKey(), control);
    }

    @Override
    public Control getControl(String key) {
        return controls.get(key);
    }
}
