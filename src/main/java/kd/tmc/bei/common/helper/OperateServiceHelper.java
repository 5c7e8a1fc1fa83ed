/*
 * The bei name of the framework's operate helper: runs an operation and hands back its result.
 */
package kd.tmc.bei.common.helper;

import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

public class OperateServiceHelper extends TmcOperateServiceHelper {
}
