/*
 * Starts two SQL Server stubs backed by in-memory H2 databases, both built from the sample script,
 * with the target's rows then deleted. DBCopy is pointed at them through the fromURL and toURL
 * system properties. Each test captures what DBCopy prints and compares the target's rows with the
 * source's. The tests share both databases, so each one must leave the target empty.
 */
import static org.junit.Assert.*;

import java.io.*;
import java.net.ServerSocket;
import java.sql.*;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs DBCopy from a stand-in holding the sample table to one holding it empty. */
public class DBCopyTest {
    /**
     * INIT runs this script when the first connection to each named in-memory database opens.
     */
    private static final String SAMPLE = ";INIT=RUNSCRIPT FROM 'stubs/sample.sql'";

    @BeforeClass
    public static void startServers() throws Exception {
        int from = freePort(), to = freePort();
        // The escaped semicolon makes the DELETE a second INIT statement, so the target gets the
        // table with no rows. main binds each socket before it returns, so the URLs can be set
        // straight away.
        SqlServerStub.main(new String[] {"" + from, "jdbc:h2:mem:from" + SAMPLE, "" + to, "jdbc:h2:mem:to" + SAMPLE + "\\;DELETE FROM SAMPLE"});
        System.setProperty("fromURL", "jdbc:jtds:sqlserver://localhost:" + from);
        System.setProperty("toURL", "jdbc:jtds:sqlserver://localhost:" + to);
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Collects only what DBCopy.main prints to System.out during one run; System.err is not
     * captured.
     */
    private static String copy(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        DBCopy.main(args);
        System.setOut(out);
        return printed.toString();
    }

    /**
     * Renders the whole table as one string ordered by ID, so the two tables compare equal only if
     * every row matches.
     */
    private static String rows(String database) throws Exception {
        try (Connection h2 = DriverManager.getConnection("jdbc:h2:mem:" + database)) {
            ResultSet rs = h2.createStatement().executeQuery(
                    "SELECT ARRAY_AGG(ROW(ID, PARENT, CODE, AMOUNT, CREATED) ORDER BY ID) FROM SAMPLE");
            rs.next();
            return rs.getString(1);
        }
    }

    @Test
    public void copiesEveryRowPrintingIt() throws Exception {
        // The doubled quote and the null show how DBCopy prints values when copying.
        assertEquals("Copying table SAMPLE\n1: 101, 102, 'EE_24', 124, null\n"
                + "2: 103, null, 'O''Neil', 7, '2024-01-02 10:30:00.0'\n", copy("SAMPLE"));
        assertEquals(rows("from"), rows("to"));
    }

    @Test
    public void asksForTheTableName() {
        assertEquals("Give the name of the table to copy\n", copy());
    }

    @Test
    public void printsTheMessageAndCopiesNothingWhenAStatementFails() throws Exception {
        try (Connection h2 = DriverManager.getConnection("jdbc:h2:mem:to")) {
            // Gives the target a row with ID 103, which the second source row also has. The test
            // expects the whole copy to be undone, not just the row that fails.
            h2.createStatement().execute("DELETE FROM SAMPLE; INSERT INTO SAMPLE(ID) VALUES 103");
            String before = rows("to");
            assertTrue(copy("NOSUCH").startsWith("Copying table NOSUCH\nTable \"NOSUCH\" not found"));
            copy("SAMPLE"); // 103 is there
            assertEquals(before, rows("to"));
            // Empties the target again so the other tests find it as startServers left it.
            h2.createStatement().execute("DELETE FROM SAMPLE");
        }
    }

    @Test
    public void stopsWhenAConnectionFails() throws Exception {
        // Runs in its own JVM because DBCopy is expected to exit with status 1, which would
        // otherwise end the test run.
        Process copy = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "-DfromURL=jdbc:none",
                "DBCopy", "X").redirectErrorStream(true).start();
        // Output and errors are merged, so this passes wherever DBCopy prints the failing URL.
        assertTrue(new String(copy.getInputStream().readAllBytes()).endsWith("jdbc:none\n"));
        assertEquals(1, copy.waitFor());
    }
}
