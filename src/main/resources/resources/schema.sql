CREATE TABLE IF NOT EXISTS fesa_document (kind VARCHAR(20), name VARCHAR(200), server VARCHAR(200), xml CLOB,
    username VARCHAR(100), architecture VARCHAR(100), PRIMARY KEY (kind, name, server));
