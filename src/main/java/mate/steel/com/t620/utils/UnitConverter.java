/*
 * Multiplies through the decimal strings of both doubles, so 0.1 times 3 gives 0.3, not
 * 0.30000000000000004.
 */
package mate.steel.com.t620.utils;

import java.math.BigDecimal;

/**
 * 单位换算用的精确乘法
 */
public class UnitConverter {
    public static double multiply(double value, double factor) {
        return new BigDecimal(Double.toString(value)).multiply(new BigDecimal(Double.toString(factor))).doubleValue();
    }
}
