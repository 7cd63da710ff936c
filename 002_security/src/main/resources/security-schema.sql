-- Tables of the security library; run by the host, e.g. spring.sql.init.schema-locations=classpath:security-schema.sql
CREATE SEQUENCE IF NOT EXISTS id_sequence START WITH 1 INCREMENT BY 1;

CREATE TABLE IF NOT EXISTS security_user (
    id BIGINT NOT NULL PRIMARY KEY,
    version BIGINT,
    login VARCHAR(255) NOT NULL,
    full_name VARCHAR(255),
    first_name VARCHAR(255),
    last_name VARCHAR(255),
    email VARCHAR(255),
    phone_number VARCHAR(255),
    created_by VARCHAR(255),
    updated_by VARCHAR(255)
);
