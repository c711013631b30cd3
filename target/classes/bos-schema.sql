-- Tables the library's fixed SQL reads and writes.

-- Operation services defined in the database, with their texts per locale and their applications
create table t_dm_opservice (
    fid varchar(36) not null primary key,
    fnumber varchar(100),
    fapplicationrange int,
    fformid varchar(100),
    fisv varchar(50),
    fclass varchar(255),
    fopwhitelist varchar(1000),
    fopblacklist varchar(1000),
    fisdesign char(1),
    fenable char(1)
);

create table t_dm_opservice_L (
    fpkid varchar(36) not null primary key,
    fid varchar(36),
    flocaleid varchar(10),
    fname varchar(200),
    fdesc varchar(1000)
);

create table t_dm_opserviceapp (
    fpkid varchar(36) not null primary key,
    fid varchar(36),
    fbasedataid varchar(36)
);

create table t_meta_bizapp (
    fid varchar(36) not null primary key,
    fnumber varchar(50)
);

-- Operation task definitions
create table T_BAS_OperationTaskDef (
    fkey varchar(50) not null primary key,
    fclass varchar(255)
);

-- Users, organizations (departments and companies), the users' positions and settings
create table t_sec_user (
    fid bigint not null primary key,
    fnumber varchar(50),
    fname varchar(100)
);

create table t_org_org (
    fid bigint not null primary key,
    fnumber varchar(50),
    fname varchar(100),
    fcompanyid bigint
);

create table t_sec_userposition (
    fid bigint not null primary key,
    fuserid bigint,
    fdeptid bigint,
    fismain char(1),
    fisincharge char(1)
);

create table t_sec_usersetting (
    fuserid bigint not null,
    fkey varchar(100) not null,
    fvalue varchar(2000),
    primary key (fuserid, fkey)
);
