// Stand-in: base of the operations a form runs.
package kd.bos.form.operate;

public class AbstractOperate extends FormOperate {
}
