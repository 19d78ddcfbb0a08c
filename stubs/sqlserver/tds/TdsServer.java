/*
 * Stand-in for a site's Microsoft SQL Server, which can't be had on these machines: a small
 * TDS 7.1 server that jTDS 1.3.1 connects to. It checks the login's user, password and database
 * against the ones it was started with, hands each SQL batch to an embedded H2 database (the
 * tables of schema.sql beside this file, then an optional SQL file) and answers with H2's real
 * results. It serves SQL batches only (jTDS sends nothing else for plain statements, or for
 * prepared ones with prepareSQL=0). One thread per connection; end of stream is the logout.
 *
 * Start: TdsServer PORT DATABASE USER PASSWORD [SQLFILE]   (listens on 127.0.0.1 only)
 */
package tds;

import org.h2.tools.RunScript;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

public class TdsServer implements Closeable {

    private static final int PACKET = 512;
    private static final int DONE_ERROR = 0x0002;
    private static final int DONE_COUNT = 0x0010;
    private static final byte[] COLLATION = {0x09, 0x04, (byte) 0xD0, 0x00, 0x34};

    private final String database;
    private final String user;
    private final String password;
    private final String url;
    private final Connection keeper;
    private final ServerSocket serverSocket = new ServerSocket();

    public TdsServer(int port, String database, String user, String password, String sqlFile)
            throws IOException, SQLException {
        this.database = database;
        this.user = user;
        this.password = password;
        url = "jdbc:h2:mem:tds" + port + "_" + System.nanoTime() + ";DB_CLOSE_DELAY=-1;MODE=MSSQLServer;"
                + "DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE";
        keeper = DriverManager.getConnection(url);
        try (Reader schema = new InputStreamReader(TdsServer.class.getResourceAsStream("schema.sql"),
                StandardCharsets.UTF_8)) {
            RunScript.execute(keeper, schema);
        }
        if (sqlFile != null) {
            try (Reader rows = Files.newBufferedReader(Paths.get(sqlFile))) {
                RunScript.execute(keeper, rows);
            }
        }
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread acceptor = new Thread(this::accept, "tds-accept-" + port);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("usage: TdsServer PORT DATABASE USER PASSWORD [SQLFILE]");
            System.exit(2);
        }
        new TdsServer(Integer.parseInt(args[0]), args[1], args[2], args[3], args.length > 4 ? args[4] : null);
        System.out.println("SQL Server stand-in on 127.0.0.1:" + args[0] + ", database " + args[1]);
        Thread.currentThread().join();
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        try (Statement st = keeper.createStatement()) {
            st.execute("SHUTDOWN");
        } catch (SQLException ignored) {
            // already gone
        }
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread session = new Thread(() -> serve(socket), "tds-session");
                session.setDaemon(true);
                session.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket; Connection h2 = DriverManager.getConnection(url)) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            Message login = Message.read(in);
            Tokens reply = new Tokens();
            if (!accepts(login)) {
                reply.error(18456, 14, "Login failed for user '" + login.field(1) + "'.");
                reply.done(DONE_ERROR, 0);
                send(out, reply);
                return;
            }
            Tokens collation = new Tokens();
            collation.u8(7);
            collation.u8(COLLATION.length);
            collation.writeBytes(COLLATION);
            collation.u8(0);
            reply.token(0xE3, collation);
            Tokens ack = new Tokens();
            ack.u8(1);
            ack.writeBytes(new byte[]{0x71, 0x00, 0x00, 0x01});
            ack.bVarchar("Microsoft SQL Server");
            ack.writeBytes(new byte[]{8, 0, 0, 0});
            reply.token(0xAD, ack);
            reply.done(0, 0);
            send(out, reply);
            while (true) {
                // Each message's payload is run as SQL text whatever its packet type, unlike SQL
                // Server, which tells batches, RPC calls and attention signals apart by that type.
                send(out, execute(h2, new String(Message.read(in).data, StandardCharsets.UTF_16LE)));
            }
        } catch (IOException | SQLException e) {
            // end of stream: the client logged out or went away
        }
    }

    private boolean accepts(Message login) {
        byte[] pass = login.bytes(2);
        for (int i = 0; i < pass.length; i++) {
            int b = (pass[i] & 0xFF) ^ 0xA5;
            pass[i] = (byte) (((b & 0x0F) << 4) | (b >> 4));
        }
        return user.equalsIgnoreCase(login.field(1)) && database.equalsIgnoreCase(login.field(8))
                && password.equals(new String(pass, StandardCharsets.UTF_16LE));
    }

    private Tokens execute(Connection h2, String sql) {
        // jTDS's set-up batch after login: SQL Server answers its first statement, the precision.
        if (sql.startsWith("SELECT @@MAX_PRECISION")) {
            sql = "SELECT 38";
        }
        Tokens reply = new Tokens();
        try (Statement st = h2.createStatement()) {
            if (st.execute(sql)) {
                try (ResultSet rs = st.getResultSet()) {
                    reply.done(DONE_COUNT, rows(reply, rs));
                }
            } else {
                reply.done(DONE_COUNT, Math.max(st.getUpdateCount(), 0));
            }
        } catch (SQLException e) {
            reply.reset();
            // The number sent is H2's own error code and the severity is always 16, unlike SQL
            // Server, which reports its own error numbers.
            reply.error(e.getErrorCode(), 16, e.getMessage());
            reply.done(DONE_ERROR, 0);
        }
        return reply;
    }

    /** COLMETADATA then a ROW token each: whole numbers as INTN, everything else as NVARCHAR. */
    private static long rows(Tokens reply, ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int columns = md.getColumnCount();
        int[] width = new int[columns + 1];
        reply.u8(0x81);
        reply.u16(columns);
        for (int i = 1; i <= columns; i++) {
            int type = md.getColumnType(i);
            // Decimal, date, time and bit columns go out as NVARCHAR text, whereas SQL Server
            // sends each in its own TDS type.
            width[i] = type == Types.BIGINT ? 8
                    : type == Types.INTEGER || type == Types.SMALLINT || type == Types.TINYINT ? 4 : 0;
            reply.u16(0);
            reply.u16(0x0001);
            if (width[i] > 0) {
                reply.u8(0x26);
                reply.u8(width[i]);
            } else {
                reply.u8(0xE7);
                reply.u16(8000);
                reply.writeBytes(COLLATION);
            }
            reply.bVarchar(md.getColumnLabel(i));
        }
        long count = 0;
        while (rs.next()) {
            count++;
            reply.u8(0xD1);
            for (int i = 1; i <= columns; i++) {
                if (width[i] > 0) {
                    long value = rs.getLong(i);
                    if (rs.wasNull()) {
                        reply.u8(0);
                    } else {
                        reply.u8(width[i]);
                        reply.u32(value);
                        if (width[i] == 8) {
                            reply.u32(value >>> 32);
                        }
                    }
                } else {
                    String value = rs.getString(i);
                    if (value == null) {
                        reply.u16(0xFFFF);
                    } else {
                        reply.u16(value.length() * 2);
                        reply.writeBytes(value.getBytes(StandardCharsets.UTF_16LE));
                    }
                }
            }
        }
        return count;
    }

    private static void send(OutputStream out, Tokens reply) throws IOException {
        byte[] data = reply.toByteArray();
        int id = 1;
        for (int off = 0; ; off += PACKET - 8) {
            int len = Math.min(PACKET - 8, data.length - off);
            boolean last = off + len >= data.length;
            out.write(new byte[]{4, (byte) (last ? 1 : 0), (byte) ((len + 8) >> 8), (byte) (len + 8), 0, 0, (byte) id++, 0});
            out.write(data, off, len);
            if (last) {
                break;
            }
        }
        out.flush();
    }

    /** A client message: its packets joined up to the one whose status has 0x01 (last). */
    private static final class Message {
        final byte[] data;

        Message(byte[] data) {
            this.data = data;
        }

        static Message read(DataInputStream in) throws IOException {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            int status;
            do {
                if (in.read() < 0) {
                    throw new EOFException();
                }
                status = in.readUnsignedByte();
                byte[] packet = new byte[in.readUnsignedShort() - 4];
                in.readFully(packet);
                data.write(packet, 4, packet.length - 4);
            } while ((status & 0x01) == 0);
            return new Message(data.toByteArray());
        }

        /** LOGIN7's variable field number n: from offset 36, pairs of (offset, length in chars). */
        byte[] bytes(int n) {
            int off = u16(36 + 4 * n);
            return java.util.Arrays.copyOfRange(data, off, off + 2 * u16(38 + 4 * n));
        }

        String field(int n) {
            return new String(bytes(n), StandardCharsets.UTF_16LE);
        }

        private int u16(int at) {
            return (data[at] & 0xFF) | (data[at + 1] & 0xFF) << 8;
        }
    }

    /** Token stream writer, little-endian. */
    private static final class Tokens extends ByteArrayOutputStream {
        void u8(int v) {
            write(v);
        }

        void u16(int v) {
            write(v);
            write(v >> 8);
        }

        void u32(long v) {
            u16((int) v);
            u16((int) (v >> 16));
        }

        void bVarchar(String s) {
            u8(s.length());
            writeBytes(s.getBytes(StandardCharsets.UTF_16LE));
        }

        void token(int type, Tokens body) {
            u8(type);
            u16(body.size());
            writeBytes(body.toByteArray());
        }

        void done(int status, long count) {
            u8(0xFD);
            u16(status);
            u16(0);
            u32(count);
        }

        void error(int number, int severity, String message) {
            Tokens body = new Tokens();
            body.u32(number);
            body.u8(1);
            body.u8(severity);
            body.u16(message.length());
            body.writeBytes(message.getBytes(StandardCharsets.UTF_16LE));
            body.bVarchar("SMCI");
            body.bVarchar("");
            body.u16(0);
            token(0xAA, body);
        }
    }
}
