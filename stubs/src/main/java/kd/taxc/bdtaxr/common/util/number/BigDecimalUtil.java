// Stand-in of the tax library's decimal helper: sums values, an empty value counting as zero.
package kd.taxc.bdtaxr.common.util.number;

import java.math.BigDecimal;

public class BigDecimalUtil {
    public static BigDecimal addObject(Object... values) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Object v : values) {
            if (v != null && !v.toString().trim().isEmpty()) {
                sum = sum.add(new BigDecimal(v.toString().trim()));
            }
        }
        return sum;
    }
}
