// Stand-in for the host platform: a rich-text editor; the user types into it.
package kd.bos.form.control;

import kd.bos.form.FormView;

public class RichTextEditor extends Control {

    private String text;

    public RichTextEditor(String key, FormView view) {
        super(key, view);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
