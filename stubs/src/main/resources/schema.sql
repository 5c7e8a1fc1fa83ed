CREATE TABLE IF NOT EXISTS t_perm_roleperm (froleid VARCHAR(64), fentitytypeid VARCHAR(64), fpermitemid VARCHAR(64));
CREATE TABLE IF NOT EXISTS t_tmc_appparam (fappid VARCHAR(64), forgid BIGINT, fkey VARCHAR(64), fvalue VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_mutex_lock (fobjectid VARCHAR(64), fentity VARCHAR(64), fopkey VARCHAR(64))
