CREATE TABLE IF NOT EXISTS nx_data_template (
    id BIGINT NOT NULL PRIMARY KEY,
    point_guid VARCHAR(64) NOT NULL,
    tag VARCHAR(128),
    value VARCHAR(255),
    timestamp DATETIME NOT NULL,
    KEY idx_point_time (point_guid, timestamp)
);

CREATE TABLE IF NOT EXISTS nx_alarm (
    id BIGINT NOT NULL PRIMARY KEY,
    system_type VARCHAR(32) NOT NULL,
    serial_no VARCHAR(64) NOT NULL,
    point_guid VARCHAR(64),
    msg_type INT,
    start_time DATETIME,
    end_time DATETIME,
    snapshot VARCHAR(255),
    recover_snapshot VARCHAR(255),
    content VARCHAR(1024),
    suggestion VARCHAR(1024),
    alarm_level INT,
    alarm_type INT,
    confirm_by VARCHAR(64),
    confirm_time DATETIME,
    confirm_description VARCHAR(1024),
    remove_by VARCHAR(64),
    remove_time DATETIME,
    remove_description VARCHAR(1024),
    KEY idx_serial (serial_no, system_type)
);
