// Stand-in for the platform's upgrade service contract: run after the upgrade SQL of a version.
package kd.bos.service.upgrade;

public interface IUpgradeService {
    UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
