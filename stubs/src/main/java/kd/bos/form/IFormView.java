// Stand-in for the host platform: a form view.
package kd.bos.form;

import kd.bos.form.control.Control;

public interface IFormView {
    Control getControl(String key);
}
