CREATE TABLE IF NOT EXISTS session_tracker (
  date_key INT NOT NULL,
  event_time TIMESTAMP NOT NULL,
  node_id VARCHAR(30),
  state VARCHAR(15),
  system_id VARCHAR(32),
  bind_system_id VARCHAR(32),
  ip VARCHAR(32),
  digest VARCHAR(32),
  req_bind INT,
  bind_errcode VARCHAR(25),
  bind_errcode_int VARCHAR(5),
  resp_reason VARCHAR(32),
  info VARCHAR(50)
);

CREATE TABLE IF NOT EXISTS jsmpp_api (
  date_key INT NOT NULL,
  event_time TIMESTAMP NOT NULL,
  s1 VARCHAR(255),
  s2 VARCHAR(255),
  s3 VARCHAR(255),
  s4 VARCHAR(255),
  s5 VARCHAR(255),
  s6 VARCHAR(255),
  n1 INT
);
