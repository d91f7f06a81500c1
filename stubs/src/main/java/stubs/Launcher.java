package stubs;

// Stands in for App Engine: serves the web app on http://localhost:8080 in embedded Jetty with the
// local datastore on every request thread, and starts the Google API and calendar back end stand-ins.

import com.google.appengine.tools.development.testing.LocalDatastoreServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalServiceTestHelper;
import com.google.apphosting.api.ApiProxy;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

public class Launcher {

    static Server server;

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? args[0] : "003_miraria/src/main/webapp");
        server.join();
    }

    // starts once per JVM, from the web app folder given
    public static synchronized void start(String webapp) throws Exception {
        if (server != null) {
            return;
        }
        System.setProperty("org.eclipse.jetty.util.log.class", "org.eclipse.jetty.util.log.StdErrLog");
        GoogleApis.start();
        CalendarBackend.start();
        // a throwaway service-account key, in the form GoogleCredential reads
        File p12 = new File(Files.createTempDirectory("stubs").toFile(), "key.p12");
        GoogleApis.keytool(p12, "privatekey", "notasecret", "CN=service-account");
        System.setProperty("miraria.p12", p12.getPath());

        var helper = new LocalServiceTestHelper(new LocalDatastoreServiceTestConfig().setNoStorage(true)) {
            @Override
            public ApiProxy.Environment newEnvironment() {
                return super.newEnvironment();
            }
        };
        helper.setUp();
        ApiProxy.setEnvironmentFactory(helper::newEnvironment);

        server = new Server(new InetSocketAddress("127.0.0.1", 8080));
        WebAppContext context = new WebAppContext(webapp, "/");
        context.setParentLoaderPriority(true);
        context.setThrowUnavailableOnStartupException(true);
        server.setHandler(context);
        server.start();
    }
}
