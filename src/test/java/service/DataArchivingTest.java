/*
 * Drives the DataArchiving service end to end on a database cleaned before each test. Fixtures
 * create a parent table, a child table and a rule in sys_dataarchiving. The tests check that
 * matching rows and their linked child rows move into an archive schema, and that a site rule
 * splits rows into per-site schemas. They also check that a column registered later in
 * sys_objectcols is added to an existing archive table, and that a rule that is not open moves
 * nothing.
 */
package service;

import common.TestDatabase;
import common.YosException;
import common.data.Row;
import common.data.db.DBConnect;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.time.LocalDateTime;

import static org.junit.jupiter.api.Assertions.*;

class DataArchivingTest {
    DBConnect dbConnect;

    @BeforeEach
    void cleanDatabase() throws YosException {
        // Runs before each test, so every test starts with no archive schemas and freshly prepared
        // framework tables.
        dbConnect = TestDatabase.clean();
    }

    /** A parent with one foreign table; rows 1 match the rule's condition, rows 2 don't. */
    void parentAndChild(int isopen) throws YosException {
        dbConnect.runSqlUpdate("create table parent (parentid bigint auto_increment primary key, note varchar(50), created datetime, amount int)");
        dbConnect.runSqlUpdate("create table child (childid bigint auto_increment primary key, parentid bigint)");
        // Row 1 has a quote in note, a null amount and a created value before the rule's cutoff,
        // so it matches. Row 2's created value is after the cutoff.
        dbConnect.runSqlUpdate("insert into parent (note,created,amount) values (?,?,?),(?,?,?)",
                "it's old", "2020-01-02 03:04:05", null, "new", "2026-01-01 00:00:00", 5);
        dbConnect.runSqlUpdate("insert into child (parentid) values (1),(2)");
        // issite 0 makes this a single-archive rule. The foreign condition links child rows to
        // parent rows by parentid.
        dbConnect.runSqlUpdate("insert into sys_dataarchiving (issite,table_name,`condition`,foreign_table,isopen) values (0,?,?,?,?)",
                "parent", "created<'2025-01-01'", "[{\"table_name\":\"child\",\"condition\":\"child.parentid=parent.parentid\"}]", isopen);
    }

    String values(String sql) throws YosException {
        // Each query must alias its column as v, and the result prints as a list like [1, 2].
        return dbConnect.runSqlQuery(sql).toArrayList("v").toString();
    }

    @Test
    void ruleMovesMatchingRowsAndTheirForeignRowsIntoTheArchive() throws YosException {
        parentAndChild(1);
        new DataArchiving().serviceRun();
        // The archive schema is expected to be the main database name plus _archive.
        Row archived = dbConnect.runSqlQuery("select * from backend_test_archive.parent").get(0);
        assertEquals("it's old", archived.getString("note"));
        // The moved row must keep the quoted text, the exact datetime and the null amount.
        assertEquals(LocalDateTime.of(2020, 1, 2, 3, 4, 5), archived.get("created"));
        assertNull(archived.get("amount"));
        assertEquals("[1]", values("select parentid as v from backend_test_archive.parent"));
        assertEquals("[1]", values("select childid as v from backend_test_archive.child"));
        assertEquals("[2]", values("select parentid as v from parent"));
        assertEquals("[2]", values("select childid as v from child"));

        // A second run must reuse the archive, so sys_datasource still holds exactly one row for
        // it, flagged isdataarchive 1.
        new DataArchiving().serviceRun();
        assertEquals("[backend_test_archive 1]", values("select concat_ws(' ',datakey,isdataarchive) as v from sys_datasource"));
    }

    @Test
    void siteRuleMovesEachSitesRowsIntoItsOwnArchive() throws YosException {
        dbConnect.runSqlUpdate("create table logs (logid bigint auto_increment primary key, siteid varchar(50), msg varchar(50))");
        dbConnect.runSqlUpdate("insert into logs (siteid,msg) values ('A','old'),('B','old'),('A','new')");
        // Sites A and B are each expected to get their own schema, suffixed with the site id.
        dbConnect.runSqlUpdate("insert into sys_site values ('A'),('B')");
        // issite 1 applies msg='old' within each site, and '[]' means no foreign tables, so A's
        // new row stays.
        dbConnect.runSqlUpdate("insert into sys_dataarchiving (issite,table_name,`condition`,foreign_table,isopen) values (1,?,?,'[]',1)",
                "logs", "msg='old'");
        new DataArchiving().serviceRun();
        assertEquals("[1]", values("select logid as v from backend_test_archive_A.logs"));
        assertEquals("[2]", values("select logid as v from backend_test_archive_B.logs"));
        assertEquals("[3]", values("select logid as v from logs"));
    }

    @Test
    void listedColumnIsAddedToTheExistingArchiveCopy() throws YosException {
        parentAndChild(1);
        new DataArchiving().serviceRun();
        dbConnect.runSqlUpdate("alter table parent add extra varchar(20)");
        // The second run is expected to add extra to the archive copy from this sys_objectcols
        // row, with length 20.
        dbConnect.runSqlUpdate("insert into sys_objectcols (table_name,column_name,column_type,numeric_precision) values (?,?,?,?)",
                "parent", "extra", "varchar", 20);
        new DataArchiving().serviceRun();
        assertEquals("[varchar(20)]", values("select column_type as v from INFORMATION_SCHEMA.COLUMNS"
                + " where table_schema='backend_test_archive' and table_name='parent' and column_name='extra'"));
    }

    @Test
    void ruleThatIsNotOpenMovesNothing() throws YosException {
        // With isopen 0, both parent rows stay and no archive schema is created.
        parentAndChild(0);
        new DataArchiving().serviceRun();
        assertEquals("[1, 2]", values("select parentid as v from parent"));
        assertEquals("[]", values("select schema_name as v from INFORMATION_SCHEMA.SCHEMATA where schema_name='backend_test_archive'"));
    }
}
