import com.eg.EgConfigInfo;

import java.net.InetAddress;

/**
 * The base of the validators that check a monitored server's connectivity settings. The
 * parameters come as -name:value.
 */
public class EgServerValidator {

    public String admin_host = "";
    public String admin_port = "";
    public String app_port = "";
    public String connector_port = "";

    public EgServerValidator(String[] params) {
        for (int i = 0; params != null && i < params.length; i++) {
            String param = params[i];
            int colon = param.indexOf(":");
            if (colon < 0) {
                continue;
            }
            String name = param.substring(0, colon).trim();
            if (name.equalsIgnoreCase("-host")) {
                admin_host = param.substring(colon + 1);
            } else if (name.equalsIgnoreCase("-port")) {
                admin_port = param.substring(colon + 1);
            }
        }
    }

    /** Whether admin_host resolves and answers. */
    public boolean isIPReachable() {
        try {
            return InetAddress.getByName(admin_host).isReachable(5000);
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isPortReachable() {
        return isReachable(admin_port);
    }

    public boolean isConnectorPortReachable() {
        return isReachable(connector_port);
    }

    /** Whether a TCP connection to admin_host on port opens within a minute. */
    private boolean isReachable(String port) {
        try {
            ConnectionThread connection = new ConnectionThread(admin_host, Integer.parseInt(port.trim()));
            connection.start();
            connection.join(EgConfigInfo.msecPerMin);
            return connection.done;
        } catch (Exception e) {
            return false;
        }
    }
}
