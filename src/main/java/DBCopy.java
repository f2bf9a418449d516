import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * {@link DBCopy} copies the data of a table from a MSSQLServer database
 * (identified by {@link DBCopy#fromDB}) to another one (identified by
 * {@link DBCopy#toDB}).<br />
 * <br />
 * The connection settings are hardcoded in the class's corresponding member
 * variables. The name of the table to copy is given as the first command line
 * argument.
 *
 */
public class DBCopy {
    /**
     * Hardcoded JDBC connection url to the 'to database', where the data is copied.
     * The system properties toURL and fromURL override it and {@link #fromURL}.
     */
    private static String toURL = System.getProperty("toURL", "jdbc:jtds:sqlserver://dest_server;TDS=8.0");

    /**
     * Hardcoded username to the 'to database'
     */
    private static String toUser = "username";

    /**
     * Hardcoded password to the 'to database'.
     *
     */
    private static String toPasswd = "passwd";

    /**
     * The system property fromURL overrides this default source URL.
     */
    private static String fromURL = System.getProperty("fromURL", "jdbc:jtds:sqlserver://src_server;TDS=8.0");
    private static String fromUser = "username";
    private static String fromPasswd = "passwd";
    private static String driver = "net.sourceforge.jtds.jdbc.Driver";

    /**
     * Connectionobject for the database from we are governing the data.
     */
    private static Connection fromDB;
    /**
     * Connectionobject to the database to where we are copying data.
     */
    private static Connection toDB;

    /**
     * main method
     * first parameter is expected to be the name of the table to be cloned
     * @param args array of Strings from the command line
     */
    public static void main(String[] args) {
        //two database connections are needed, one for querying the other for updating
        if(args.length == 0) {
            System.out.println("Give the name of the table to copy");
            return;
        }
        System.out.println("Copying table "+args[0]);
        DBCopy.createConnection();
        // createConnection only prints its errors, so a failed connection shows up here as null,
        // and the program exits with status 1.
        if (fromDB == null || toDB == null) System.exit(1);
             DBCopy.copyTable(args[0]);
    }

    /**
     * This method copies all the rows of the table to the "to database".
     * Values are handled as following
     * <ul><li>
     * uniqueidentifier, string, varchar2, varchar and datetime values are
     * surrounded with "'"-marks (with inner "'"-marks doubled), or written as
     * null
     * </li><li>
     * all the other types are appended as they are
     * </li>
     * </ul>
     * The iteration goes following, if column contains following<br />
     * 101, 102, "EE_24", 124 & NULL (in MSSQLServer) the corresponding line in
     * the console output looks like: <em>1: 101, 102, 'EE_24', 124, null</em>.
     * <br />
     * <br />
     * To change the console output one should simply modify the operation
     * according <em>System.out.println(<em>String</em>)</em> expression.
     * @param tableName {@link String} name of the table that is to be copied
     */
    public static void copyTable(String tableName) {
        Statement fromStatement = null;
        PreparedStatement toStatement = null;
        ResultSet rs = null;
        try {
            fromStatement = fromDB.createStatement();
            // collect all the data from the given table
            rs = fromStatement.executeQuery("select *"+
                                          " from "+ tableName
            );

            /*Inserting the records*/
            int numberOfColumns = rs.getMetaData().getColumnCount();
            // The placeholders are joined with ", " and none follows the last one, e.g. "?, ?, ?".
            StringBuffer placeholders = new StringBuffer();
            for (int k = 1; k < numberOfColumns + 1; k++) {
                placeholders.append("?");
                if (k != numberOfColumns) {
                    placeholders.append(", ");
                }
            }
            // The insert has no column list, so the target table must have the same number of
            // columns as the source, in the same order. For three columns this builds "insert into
            // T values (?, ?, ?)".
            toStatement = toDB.prepareStatement("insert into "+tableName+" values ("+placeholders+")");

            // Row numbers in the console output start at 1.
            int i = 0;
            while(rs.next()){
                i++;
                  StringBuffer value = new StringBuffer();
                  for (int k = 1; k < numberOfColumns + 1; k++) {
                          Object object = rs.getObject(k);
                          String type = rs.getMetaData().getColumnTypeName(k);

                          // handle the values accordingly
                          DBCopy.surroundWithQuotes(type,value,object);
                          if (object != null) {
                                toStatement.setObject(k, object);
                          } else {
                                // A null value carries no type, so the JDBC type code of the
                                // source column is passed to setNull.
                                toStatement.setNull(k, rs.getMetaData().getColumnType(k));
                          }
                          if (k != numberOfColumns){
                                value.append(", ");
                          }
                  }
                  System.out.println(i+": "+value);
                  toStatement.executeUpdate();
            }
            toDB.commit();
        } catch (SQLException e) { System.out.println(e.getMessage()); }
        finally{
            try {
                // close allocated resources
                if (fromStatement != null) fromStatement.close();
                if (toStatement != null) toStatement.close();
                if (rs != null) rs.close();
                // Both connections are closed here, so a second call to copyTable would find them
                // closed.
                if (toDB != null) toDB.close();
                if (fromDB != null) fromDB.close();

            } catch(SQLException ex) {
                System.out.println("Closing failed: "+ex);
            }
        }
    }

    /**
     * handles the different values according their given type
     * @param type parameter of {@link String} naming the type
     * @param value as StringBuffer for faster runtime
     * @param object to be atteched to the value
     */
    private static void surroundWithQuotes(String type, StringBuffer value, Object object) {
        // Type names are compared case-sensitively. Any other type is appended by its string form,
        // and a null appends "null".
        if(
                type.equals("uniqueidentifier") ||
                type.equals("string") ||
                type.equals("varchar2") ||
                type.equals("varchar") ||
                type.equals("datetime")
        ) {
            if(object != null) {
                // Inner quotes are doubled, so O'Brien prints as 'O''Brien'. This text is only for
                // the console line; the insert itself uses the bound parameters.
                value.append("'").append(object.toString().replaceAll("'", "''")).append("'");
            } else {
                value.append("null");
            }
        } else {
            value.append(object);
        }
    }

    /**
     * creates a connection according given connectionvariables and impelemnts
     * it too their given objets
     * Connections are created according to given variables.
     */
    private static void createConnection() {
        try {
            // create connections according to given parameters
            if(fromDB == null
             ||
                    fromDB.isClosed()
            ) {
                // Loading the driver class lets DriverManager find the jTDS driver for the
                // jdbc:jtds URLs.
                Class.forName(driver).newInstance();
                fromDB = DriverManager.getConnection(fromURL,
                    fromUser,
                    fromPasswd);
                // The source connection only reads, so auto-commit can stay on.
                fromDB.setAutoCommit(true);
            }
        if(
                toDB == null
                ||
                toDB.isClosed()
        ) {Class.forName(driver).newInstance();
        toDB = DriverManager.getConnection(toURL,
                toUser,
                toPasswd);
        // Auto-commit is off on the target so every insert of the run becomes visible together at
        // the single commit after the loop. If a SQLException stops the copy, this code does not
        // commit the rows already inserted.
        toDB.setAutoCommit(false);
        }
        // dispose for exceptions
        } catch (InstantiationException e) {
            System.out.println(e.getMessage());
        } catch (SQLException e) {
            System.out.println(e.getMessage());
        } catch (IllegalAccessException e) {
            System.out.println(e.getMessage());
        } catch (ClassNotFoundException e) {
            System.out.println(e.getMessage());
        }
    }
}
