/*
 * SqlServerStub is a stand-in for Microsoft SQL Server: it speaks the TDS 7.1
 * that jTDS (TDS=8.0) uses for DBCopy and hands the SQL to H2.
 */
import java.io.*;
import java.net.*;
import java.nio.*;
import java.nio.charset.*;
import java.sql.*;
import java.time.*;
import java.util.*;

public class SqlServerStub {
    /** Latin1_General_CI_AS: LCID 1033 */
    private static final byte[] COLLATION = {9, 4, (byte) 0xD0, 0, 0};
    private static final LocalDateTime DAY_ZERO = LocalDateTime.of(1900, 1, 1, 0, 0);

    /** Serves pairs PORT H2_URL on localhost, each client on its own H2 connection. */
    public static void main(String[] args) throws Exception {
        for (int i = 0; i + 1 < args.length; i += 2) {
            ServerSocket server = new ServerSocket(Integer.parseInt(args[i]), 50, InetAddress.getLoopbackAddress());
            Connection h2 = DriverManager.getConnection(args[i + 1]); // runs INIT, keeps the database
            String url = args[i + 1].replaceAll(";INIT=.*", "");
            new Thread(() -> {
                try (h2) {
                    while (true) {
                        Socket client = server.accept();
                        new Thread(() -> serve(client, url)).start();
                    }
                } catch (IOException | SQLException e) {
                    System.out.println(e.getMessage());
                }
            }).start();
        }
    }

    /** Answers one client until it closes. */
    private static void serve(Socket client, String url) {
        Map<Integer, String> prepared = new HashMap<>();
        try (client; Connection h2 = DriverManager.getConnection(url); DataInputStream in = new DataInputStream(client.getInputStream())) {
            while (true) {
                ByteArrayOutputStream message = new ByteArrayOutputStream();
                int type, status;
                do { // packet header: type, status, length, spid, packet id, window
                    type = in.read();
                    status = in.read();
                    byte[] data = new byte[in.readUnsignedShort() - 8];
                    in.skipBytes(4);
                    in.readFully(data);
                    message.writeBytes(data);
                } while ((status & 1) == 0);
                ByteBuffer request = ByteBuffer.wrap(message.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
                Reply reply = new Reply();
                if (type == 0x10) {
                    // The login packet is never read; any client is accepted, unlike SQL Server,
                    // which checks the login.
                    reply.login();
                } else if (type == 1) {
                    // Apart from these two rewrites, the SQL goes to H2 unchanged, so T-SQL that
                    // H2 does not accept fails here but not on SQL Server.
                    String sql = string(request, request.remaining() / 2) // transactions in H2's terms
                            .replace("IMPLICIT_TRANSACTIONS ON", "AUTOCOMMIT OFF").replaceAll("IF @@TRANCOUNT > 0 (\\w+) TRAN", "$1");
                    // jTDS's connection-start batch
                    reply.run(h2, sql.startsWith("SELECT @@MAX_PRECISION") ? "SELECT 38" : sql, List.of());
                } else {
                    reply.rpc(h2, request, prepared);
                }
                reply.send(client.getOutputStream());
            }
        } catch (IOException | SQLException e) {
            // the client has gone; closing h2 rolls back its open work
        }
    }

    private static String string(ByteBuffer buffer, int chars) {
        byte[] data = new byte[2 * chars];
        buffer.get(data);
        return new String(data, StandardCharsets.UTF_16LE);
    }

    /** The tokens of one response, sent as reply packets. */
    private static class Reply extends ByteArrayOutputStream {
        Reply b(int value) { write(value); return this; }
        Reply s(int value) { return b(value).b(value >> 8); }
        Reply i(int value) { return s(value).s(value >> 16); }
        Reply text(String value) { writeBytes(value.getBytes(StandardCharsets.UTF_16LE)); return this; }
        Reply name(String value) { return b(value.length()).text(value); }

        Reply done(int status, int count) {
            return b(0xFD).s(status).s(0).i(count);
        }

        void login() {
            String product = "Microsoft SQL Server";
            b(0xE3).s(27).b(1).name("master").name("master"); // ENVCHANGE: database
            b(0xE3).s(8).b(7).b(5).writeBytes(COLLATION); // ENVCHANGE: collation
            b(0).b(0xAD).s(10 + 2 * product.length()).b(1).b(7).b(1).b(0).b(0); // LOGINACK, TDS 7.1
            name(product).i(0xC2000008).done(0, 0); // version 8.0.194
        }

        /** sp_prepare (11) keeps the SQL under a new handle; sp_execute (12) runs it. */
        void rpc(Connection h2, ByteBuffer request, Map<Integer, String> prepared) {
            // Only sp_prepare is told apart; every other procedure id is run as sp_execute.
            int procedure = request.getInt() >> 16; // 0xFFFF, then the procedure id
            request.getShort(); // option flags
            List<Object> values = new ArrayList<>();
            while (request.hasRemaining()) {
                int name = request.get();
                request.position(request.position() + 2 * name + 1); // name, status
                if (request.get() == (byte) 0xE7) { // nvarchar: max length, collation, length
                    request.position(request.position() + 7);
                    int length = request.getShort();
                    values.add(length < 0 ? null : string(request, length / 2));
                } else { // int or datetime (days since 1900-01-01, 1/300 s ticks): max length, length
                    request.get();
                    int length = request.get();
                    values.add(length == 0 ? null : length == 4 ? (Object) request.getInt()
                            : DAY_ZERO.plusDays(request.getInt()).plusNanos(request.getInt() * 10000000L / 3));
                }
            }
            if (procedure == 11) {
                int handle = prepared.size() + 1;
                prepared.put(handle, ((String) values.get(2)).replaceAll("@P\\d+", "?"));
                b(0xAC).s(0).b(0).b(1).i(0).b(0x26).b(4).b(4).i(handle).done(0, 0); // RETURNVALUE
            } else {
                run(h2, prepared.get(values.get(0)), values.subList(1, values.size()));
            }
        }

        /** Runs a statement on H2: its rows, count or error. */
        void run(Connection h2, String sql, List<Object> values) {
            try (PreparedStatement statement = h2.prepareStatement(sql)) {
                for (int k = 0; k < values.size(); k++) {
                    statement.setObject(k + 1, values.get(k));
                }
                if (statement.execute()) {
                    rows(statement.getResultSet());
                } else {
                    done(0x10, statement.getUpdateCount());
                }
            } catch (SQLException e) {
                String message = e.getMessage();
                // The error number is H2's own error code, with severity always 16 and state 1,
                // not SQL Server's numbers.
                b(0xAA).s(12 + 2 * message.length()).i(e.getErrorCode()).b(1).b(16); // ERROR
                s(message.length()).text(message).b(0).b(0).s(1).done(2, 0);
            }
        }

        /** COLMETADATA, ROWs of int, datetime or varchar, DONE. */
        void rows(ResultSet rs) throws SQLException {
            ResultSetMetaData meta = rs.getMetaData();
            int columns = meta.getColumnCount();
            b(0x81).s(columns);
            for (int k = 1; k <= columns; k++) {
                int type = meta.getColumnType(k);
                s(0).s(1); // user type, flags: nullable
                if (type == Types.INTEGER || type == Types.TIMESTAMP) {
                    b(type == Types.INTEGER ? 0x26 : 0x6F).b(type == Types.INTEGER ? 4 : 8);
                } else {
                    // Every column that is not INTEGER or TIMESTAMP is described as varchar(8000)
                    // and sent as windows-1252 text, whatever its H2 type, unlike SQL Server,
                    // which reports each column's declared type.
                    b(0xA7).s(8000).writeBytes(COLLATION);
                }
                name(meta.getColumnLabel(k));
            }
            int count = 0;
            for (; rs.next(); count++) {
                b(0xD1);
                for (int k = 1; k <= columns; k++) {
                    int type = meta.getColumnType(k); // as declared in COLMETADATA
                    Object value = rs.getObject(k);
                    if (value == null && (type == Types.INTEGER || type == Types.TIMESTAMP)) {
                        b(0);
                    } else if (value == null) {
                        s(0xFFFF);
                    } else if (type == Types.INTEGER) {
                        b(4).i(rs.getInt(k));
                    } else if (type == Types.TIMESTAMP) {
                        long ms = Duration.between(DAY_ZERO, rs.getTimestamp(k).toLocalDateTime()).toMillis();
                        b(8).i((int) Math.floorDiv(ms, 86400000)).i((int) (Math.floorMod(ms, 86400000) * 3 / 10));
                    } else {
                        byte[] data = value.toString().getBytes(Charset.forName("windows-1252"));
                        s(data.length).writeBytes(data);
                    }
                }
            }
            done(0x10, count);
        }

        void send(OutputStream out) throws IOException {
            byte[] data = toByteArray();
            for (int at = 0; at < data.length; at += 4088) {
                int length = Math.min(4088, data.length - at);
                int last = at + length == data.length ? 1 : 0;
                out.write(new byte[] {4, (byte) last, (byte) ((length + 8) >> 8), (byte) (length + 8), 0, 0, 1, 0});
                out.write(data, at, length);
            }
            out.flush();
        }
    }
}
