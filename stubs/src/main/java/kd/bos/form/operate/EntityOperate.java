// Stand-in: an operation on the form's entity (save, delete, submit, audit, ...).
package kd.bos.form.operate;

public class EntityOperate extends AbstractOperate {
}
