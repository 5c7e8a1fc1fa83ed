// Stand-in for the shared treasury framework's constants.
package kd.tmc.fbp.common.constant;

import java.math.BigDecimal;

public class Constants {
    public static final BigDecimal ZERO = BigDecimal.ZERO;
}
