// Stand-in: adds a row to an entry.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.AbstractOperate;

public class NewEntry extends AbstractOperate {
}
