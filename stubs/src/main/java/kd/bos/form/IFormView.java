// Stand-in of the platform's form view.
package kd.bos.form;

public interface IFormView {
}
