-- Tables in "client" (see PostgreConstants) and the routines that UpdateOverFuncs calls.
-- A report is the current state of one machine: it updates its client, hardware and OS rows and
-- replaces its addresses and applications. Safe to load again.

CREATE SCHEMA IF NOT EXISTS client;
CREATE SCHEMA IF NOT EXISTS inventory;

CREATE TABLE IF NOT EXISTS client.client (
    id serial PRIMARY KEY,
    clientid uuid NOT NULL UNIQUE,
    name text NOT NULL,
    lastsynctime timestamp NOT NULL,
    clientversion text NOT NULL
);

CREATE TABLE IF NOT EXISTS client.hardware (
    id serial PRIMARY KEY,
    clientid integer NOT NULL UNIQUE REFERENCES client.client (id),
    numcores integer NOT NULL,
    ramsizemb integer,
    hddsizemb integer,
    usedhddsizemb integer
);
-- DoUpdatePostgre stores numcores alone; this also frees the sizes in a database loaded before.
ALTER TABLE client.hardware ALTER ramsizemb DROP NOT NULL, ALTER hddsizemb DROP NOT NULL,
    ALTER usedhddsizemb DROP NOT NULL;

CREATE TABLE IF NOT EXISTS client.ipaddresses (
    hardwareid integer NOT NULL REFERENCES client.hardware (id),
    name text NOT NULL,
    address inet NOT NULL
);

CREATE TABLE IF NOT EXISTS client.osnames (id serial PRIMARY KEY, name text NOT NULL UNIQUE);
CREATE TABLE IF NOT EXISTS client.osversions (id serial PRIMARY KEY, version text NOT NULL UNIQUE);
CREATE TABLE IF NOT EXISTS client.softwarenames (id serial PRIMARY KEY, name text NOT NULL UNIQUE);
CREATE TABLE IF NOT EXISTS client.softwareversions (id serial PRIMARY KEY, version text NOT NULL UNIQUE);

CREATE TABLE IF NOT EXISTS client.os (
    clientid integer PRIMARY KEY REFERENCES client.client (id),
    nameid integer NOT NULL REFERENCES client.osnames (id),
    versionid integer NOT NULL REFERENCES client.osversions (id)
);

CREATE TABLE IF NOT EXISTS client.software (
    clientid integer NOT NULL REFERENCES client.client (id),
    nameid integer NOT NULL REFERENCES client.softwarenames (id),
    versionid integer NOT NULL REFERENCES client.softwareversions (id)
);

CREATE OR REPLACE FUNCTION client."InsertClient"(p_name text, p_clientid uuid, p_version text)
RETURNS integer LANGUAGE sql AS $$
    INSERT INTO client.client (clientid, name, lastsynctime, clientversion)
    VALUES (p_clientid, p_name, now(), p_version)
    ON CONFLICT (clientid) DO UPDATE
        SET name = EXCLUDED.name, lastsynctime = EXCLUDED.lastsynctime, clientversion = EXCLUDED.clientversion
    RETURNING id;
$$;

CREATE OR REPLACE FUNCTION inventory."InsertHardware"(p_clientid integer, p_numcores integer,
    p_ramsizemb integer, p_hddsizemb integer, p_usedhddsizemb integer)
RETURNS integer LANGUAGE sql AS $$
    INSERT INTO client.hardware (clientid, numcores, ramsizemb, hddsizemb, usedhddsizemb)
    VALUES (p_clientid, p_numcores, p_ramsizemb, p_hddsizemb, p_usedhddsizemb)
    ON CONFLICT (clientid) DO UPDATE
        SET numcores = EXCLUDED.numcores, ramsizemb = EXCLUDED.ramsizemb,
            hddsizemb = EXCLUDED.hddsizemb, usedhddsizemb = EXCLUDED.usedhddsizemb
    RETURNING id;
$$;

CREATE OR REPLACE PROCEDURE inventory."InsertIpaddresses"(p_hardwareid integer, p_names text[], p_addresses inet[])
LANGUAGE sql AS $$
    DELETE FROM client.ipaddresses WHERE hardwareid = p_hardwareid;
    INSERT INTO client.ipaddresses (hardwareid, name, address)
    SELECT p_hardwareid, name, address FROM unnest(p_names, p_addresses) AS ip (name, address);
$$;

CREATE OR REPLACE PROCEDURE inventory."InsertOS"(p_clientid integer, p_name text, p_version text)
LANGUAGE sql AS $$
    INSERT INTO client.osnames (name) VALUES (p_name) ON CONFLICT (name) DO NOTHING;
    INSERT INTO client.osversions (version) VALUES (p_version) ON CONFLICT (version) DO NOTHING;
    INSERT INTO client.os (clientid, nameid, versionid)
    SELECT p_clientid, n.id, v.id FROM client.osnames n, client.osversions v
    WHERE n.name = p_name AND v.version = p_version
    ON CONFLICT (clientid) DO UPDATE SET nameid = EXCLUDED.nameid, versionid = EXCLUDED.versionid;
$$;

CREATE OR REPLACE PROCEDURE inventory."InsertSoftware"(p_clientid integer, p_names text[], p_versions text[])
LANGUAGE sql AS $$
    DELETE FROM client.software WHERE clientid = p_clientid;
    INSERT INTO client.softwarenames (name) SELECT DISTINCT unnest(p_names) ON CONFLICT (name) DO NOTHING;
    INSERT INTO client.softwareversions (version) SELECT DISTINCT unnest(p_versions) ON CONFLICT (version) DO NOTHING;
    INSERT INTO client.software (clientid, nameid, versionid)
    SELECT p_clientid, n.id, v.id FROM unnest(p_names, p_versions) AS app (name, version)
    JOIN client.softwarenames n ON n.name = app.name
    JOIN client.softwareversions v ON v.version = app.version;
$$;
