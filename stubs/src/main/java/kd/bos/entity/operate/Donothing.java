// Stand-in: an operation without a built-in effect.
package kd.bos.entity.operate;

import kd.bos.form.operate.AbstractOperate;

public class Donothing extends AbstractOperate {
}
