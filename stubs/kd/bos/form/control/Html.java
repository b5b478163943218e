// Stand-in for the host platform: a control showing html.
package kd.bos.form.control;

import kd.bos.form.FormView;

public class Html extends Control {

    private String content;

    public Html(String key, FormView view) {
        super(key, view);
    }

    public void setConent(String content) {
        this.content = content;
    }

    public String getConent() {
        return content;
    }
}
