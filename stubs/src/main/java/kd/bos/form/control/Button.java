// Stand-in of a button.
package kd.bos.form.control;

public class Button extends Control {
    /** Clicks the button as a person would. */
    public void click() {
        ((kd.bos.stub.FormView) view).click(key);
    }
}
