// Stand-in for the domain controllers of Active Directory (not rebuilt): an UnboundID in-memory directory, schema
// checks off, serving standin-directory.ldif (the domain corp.local) on 127.0.0.1; one instance per controller.
package standin;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldif.LDIFReader;

import java.net.InetAddress;

public class StandInDirectory {
    public static final String BASE_DN = "DC=corp,DC=local";
    public static final String BIND_DN = "CN=Administrator,CN=Users,DC=corp,DC=local";
    public static final String BIND_PASSWORD = "Passw0rd!";

    /** Starts one controller of the domain on 127.0.0.1 at the port (0: any free port). */
    public static InMemoryDirectoryServer start(int port) throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE_DN);
        config.setSchema(null);
        config.addAdditionalBindCredentials(BIND_DN, BIND_PASSWORD);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), port, null));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.importFromLDIF(true, new LDIFReader(StandInDirectory.class.getClassLoader().getResourceAsStream("standin-directory.ldif")));
        server.startListening();
        return server;
    }

    /** Serves one controller per port given, by default 10389. */
    public static void main(String[] args) throws Exception {
        for (String port : args.length == 0 ? new String[]{"10389"} : args) {
            InMemoryDirectoryServer server = start(Integer.parseInt(port));
            System.out.println("Stand-in directory " + BASE_DN + " on 127.0.0.1:" + server.getListenPort());
        }
        Thread.currentThread().join();
    }
}
