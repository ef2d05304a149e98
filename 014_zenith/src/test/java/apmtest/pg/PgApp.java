/*
 * Drives a JDBC workload for the plugin test. Inside a started trace, it connects to the URL in
 * args[0], creates a table, and inserts two rows through one prepared statement. It then reads
 * them back and runs a query on a missing table. It then ends the trace and runs one more query on
 * a new connection. The printed ENTRY line gives the test the trace id; the other printed lines
 * show how far the run got.
 */
package apmtest.pg;

import com.rendarel.apm.bootstrap.trace.StartTraceRequest;
import com.rendarel.apm.bootstrap.trace.TraceCollector;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Inside one traced request: creates a table, inserts two rows, reads them back and runs a failing
 * query; then one query outside the request. args[0] is the JDBC URL.
 */
public class PgApp {

    public static void main(String[] args) throws Exception {
        StartTraceRequest request = new StartTraceRequest("apmtest/pg/PgApp", "main", null, null, null);
        // The filter answers true for every source and method.
        request.setSampleFilter((source, method) -> true);
        System.out.println("ENTRY " + TraceCollector.onStart(request).getTraceId());
        // User "apm" with an empty password, matching the trust setup of the test server.
        try (Connection c = DriverManager.getConnection(args[0], "apm", "")) {
            System.out.println("CONNECTION " + c.getClass().getName());
            try (Statement st = c.createStatement()) {
                st.execute("CREATE TABLE items (id int, name text)");
            }
            try (PreparedStatement insert = c.prepareStatement("INSERT INTO items (id, name) VALUES (?, ?)")) {
                for (int i = 1; i <= 2; i++) {
                    insert.setInt(1, i);
                    insert.setString(2, "item" + i);
                    // Two executions of the same SQL text, each writing one row.
                    insert.executeUpdate();
                }
            }
            try (PreparedStatement select = c.prepareStatement("SELECT name FROM items WHERE id > ?")) {
                select.setInt(1, 0);
                try (ResultSet rs = select.executeQuery()) {
                    while (rs.next()) {
                        System.out.println("ROW " + rs.getString(1));
                    }
                }
            }
            try (Statement st = c.createStatement()) {
                // The table does not exist, so this throws, and the catch keeps the run going.
                st.executeQuery("SELECT * FROM missing");
            } catch (SQLException e) {
                System.out.println("FAILED " + e.getSQLState());
            }
        }
        // Ends the trace with status 200, so the query below runs outside any traced request.
        TraceCollector.onFinally(200, false);
        try (Connection c = DriverManager.getConnection(args[0], "apm", "");
             PreparedStatement select = c.prepareStatement("SELECT count(*) FROM items WHERE id > ?")) {
            select.setInt(1, 0);
            // A count query returns one row, which is what the connection's readRows sees from
            // this statement.
            select.executeQuery().close();
        }
    }
}
