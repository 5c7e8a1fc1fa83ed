// Stand-in for the platform's base of permission upgrade services.
package kd.bos.permission.servicehelper;

public class PermUpgradeService {
}
