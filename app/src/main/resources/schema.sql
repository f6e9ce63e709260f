-- PostgreSQL in place of the Oracle archive database. Run at each start, so every statement is idempotent.

-- Oracle's NUMTODSINTERVAL, used by the job status SQL.
create or replace function numtodsinterval(float8, text) returns interval as $$ select ($1 || ' ' || $2)::interval $$ language sql immutable;

create table if not exists NXCALS_TRANSFER_JOB_STATUSES (
    job_id integer not null,
    group_id integer not null,
    host_name varchar(255),
    enabled varchar(1),
    state varchar(32),
    last_start_utc_stamp timestamp,
    next_start_utc_stamp timestamp,
    last_run_duration interval,
    primary key (job_id, group_id)
);

create table if not exists NXCALS_TRANSFER_METADATA (
    group_id integer not null,
    data_table_name varchar(128) not null,
    last_checked_utc_stamp timestamp not null,
    locked_due text null,
    primary key (group_id, data_table_name)
);

create table if not exists NXCALS_TRANSFER_VARIABLES (
    variable_id bigint primary key,
    variable_name varchar(512) not null,
    arc_group varchar(128) not null,
    group_id integer not null,
    status varchar(32) not null,
    last_logged_utc_stamp timestamp,
    last_checked_utc_stamp timestamp
);

create table if not exists NXCALS_TRANSFER_VARIABLE_CHANGES (
    variable_id bigint not null,
    change_utc_stamp timestamp not null,
    status varchar(32) not null
);

create table if not exists NXCALS_TRANSFER_BATCHES (
    session_id bigint generated always as identity primary key,
    group_id integer not null,
    data_table_name varchar(128) not null,
    from_utc_stamp timestamp not null,
    until_utc_stamp timestamp not null,
    data_size integer not null,
    query_time_sec double precision,
    log_time_sec double precision
);

create table if not exists NXCALS_TRANSFER_AUDIT (
    session_id bigint not null references NXCALS_TRANSFER_BATCHES (session_id),
    variable_id bigint not null,
    first_checked timestamp,
    last_logged timestamp,
    last_checked timestamp,
    no_records bigint
);
