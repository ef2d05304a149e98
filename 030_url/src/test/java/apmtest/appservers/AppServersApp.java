package apmtest.appservers;

import com.apusic.web.container.WebContainer;
import com.apusic.web.http.HttpProtocol;
import com.bes.enterprise.webtier.connector.Request;
import com.bes.enterprise.webtier.connector.Response;
import com.bes.enterprise.webtier.core.DefaultHostValve;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;

/**
 * One servlet application served by the two application server stand-ins (/aas and /bes), with an
 * embedded Tomcat on loopback in front that parses the HTTP requests; the application calls each:
 * a page (as part of an incoming trace) and a servlet that throws.
 */
public class AppServersApp {

    public static void main(String[] args) throws Exception {
        HttpServlet app = new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                // /boom throws, so the container paths see an exception and the client sees an
                // error status.
                if (req.getRequestURI().endsWith("/boom")) {
                    throw new IllegalStateException("boom");
                }
                resp.getWriter().write("ok");
            }
        };
        WebContainer container = new WebContainer("/aas", app);
        DefaultHostValve valve = new DefaultHostValve(app);
        HttpServlet front = new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse resp)
                    throws IOException, ServletException {
                // Only the /aas/ prefix goes to WebContainer; any other path, including /bes/,
                // goes through the valve.
                if (req.getRequestURI().startsWith("/aas/")) {
                    // Both wrappers take Tomcat's request and response, so the container code runs
                    // on Tomcat's request thread.
                    container.doProcessRequest(new HttpProtocol(req, new com.apusic.web.container.Response(resp)));
                } else {
                    valve.invoke(new Request(req), new Response(resp));
                }
            }
        };
        Tomcat tomcat = new Tomcat();
        // A fresh temp base directory keeps Tomcat's work files out of the working directory.
        tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
        Connector connector = new Connector();
        // Port 0 asks the OS for a free port, which is read back after start with getLocalPort.
        connector.setPort(0);
        connector.setProperty("address", "127.0.0.1");
        tomcat.getService().addConnector(connector);
        tomcat.setConnector(connector);
        // The empty path makes this the root context; no document base is given.
        Context context = tomcat.addContext("", null);
        Tomcat.addServlet(context, "front", front);
        context.addServletMappingDecoded("/*", "front");
        tomcat.start();
        String base = "http://127.0.0.1:" + connector.getLocalPort();
        HttpClient client = HttpClient.newHttpClient();
        for (String server : new String[]{"/aas", "/bes"}) {
            // The same trace id and span id 1-3 are sent to both servers, so each page joins the
            // same incoming trace.
            HttpResponse<String> page = client.send(HttpRequest.newBuilder(URI.create(base + server + "/page?id=7"))
                    .header("x-apm-trace-id", "0af7651916cd43dd8448eb211c80319c").header("x-apm-span-id", "1-3")
                    .build(), HttpResponse.BodyHandlers.ofString());
            // Prints the trace id the response carries, or null when that header is missing.
            System.out.println("PAGE " + server + " " + page.statusCode() + " trace="
                    + page.headers().firstValue("x-apm-trace-id").orElse(null));
            // Sent without trace headers. HttpClient.send returns error statuses rather than
            // throwing, so the status can be printed.
            HttpResponse<String> boom = client.send(HttpRequest.newBuilder(URI.create(base + server + "/boom")).build(),
                    HttpResponse.BodyHandlers.ofString());
            System.out.println("GOT " + server + "/boom " + boom.statusCode());
        }
        tomcat.stop();
    }
}
