// Stand-in for the platform's permission constants.
package kd.bos.permission.constant;

public class PermApiConst {
    /** The security entry of the third permission strategy, granted with the upgraded items. */
    public static final Long THREE_STRATEGY_3_SECURITY_ENTRYID = 3L;
}
