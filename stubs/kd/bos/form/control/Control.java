// Stand-in for the host platform: a control of a form.
package kd.bos.form.control;

import kd.bos.form.FormView;

public class Control {

    private final String key;
    private final FormView view;

    public Control(String key, FormView view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() {
        return key;
    }

    public FormView getView() {
        return view;
    }
}
