CREATE TABLE IF NOT EXISTS t_perm_roleperm (froleid VARCHAR(64), fentitytypeid VARCHAR(64), fpermitemid VARCHAR(64))
