create table if not exists sys_site (
    siteid varchar(50) not null primary key
);
create table if not exists sys_datasource (
    datakey varchar(64) not null primary key,
    dbname varchar(64),
    isdataarchive smallint not null default 0,
    driver varchar(100),
    username varchar(100),
    password varchar(100),
    url varchar(500)
);
create table if not exists sys_objectcols (
    table_name varchar(64) not null,
    column_name varchar(64) not null,
    column_type varchar(30) not null,
    numeric_precision int not null default 0,
    numeric_scale int not null default 0,
    primary key (table_name, column_name)
);
