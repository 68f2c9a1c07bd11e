-- Tables of kd.bos.upgrade.ExtJarApi and of the bos_opbizruleset entity (metadata/bos_opbizruleset.json).
CREATE TABLE IF NOT EXISTS T_META_EXT_JAR (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100) NOT NULL,
    fdescription VARCHAR(300),
    fenabled CHAR(1) NOT NULL DEFAULT '1',
    fjar BYTEA,
    fhash BIGINT,
    flast_modified_time TIMESTAMP,
    flast_modifier BIGINT,
    fapp VARCHAR(50),
    fisv VARCHAR(50)
);

CREATE TABLE IF NOT EXISTS t_meta_opbizruleset (
    fid BIGINT PRIMARY KEY,
    fobjecttypeid VARCHAR(100),
    fenabled CHAR(1),
    fopbizrule VARCHAR(100),
    fisallop BOOLEAN NOT NULL DEFAULT FALSE
);

CREATE TABLE IF NOT EXISTS t_meta_opbizrulesetentry (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT NOT NULL,
    fseq INT NOT NULL DEFAULT 0,
    foperationkey VARCHAR(30)
);
