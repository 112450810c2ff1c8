// Stand-in of a toolbar.
package kd.bos.form.control;

public class Toolbar extends Control {
}
