/*
 * Builds WebsphereValidator from "-name:value" arguments and checks its validation messages, each
 * "label$#$result", against sockets on ephemeral ports: two left listening, and one bound and
 * closed to get a port with nothing on it. Further checks cover getNBTName and how the password
 * arguments encrypted with EgCrypt end up in the validator's fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;

import org.junit.Test;

public class WebsphereValidatorTest {

    /**
     * Node, server and server host names are always given, with the server host set to the host;
     * extra arguments are appended after them.
     */
    private static ArrayList validate(String host, int port, int connectorPort, String... more) {
        ArrayList<String> params = new ArrayList<>();
        params.add("-host:" + host);
        params.add("-port:" + port);
        params.add("-connectorport:" + connectorPort);
        params.add("-nodename:node 1");
        params.add("-servername:server1");
        params.add("-serverhostname:" + host);
        for (String param : more) {
            params.add(param);
        }
        return new WebsphereValidator(params.toArray(new String[0]), Boolean.TRUE).getValidationMsgs();
    }

    @Test
    public void validatorChecksHostPortAndConnectorPort() throws Exception {
        ServerSocket server = new ServerSocket(0);
        ServerSocket connector = new ServerSocket(0);
        // The port is released at once, so a connection to it is expected to be refused.
        ServerSocket closed = new ServerSocket(0);
        int closedPort = closed.getLocalPort();
        closed.close();
        try {
            assertEquals("Host IP/Name$#$Host IP/Name  'nosuch.invalid' is invalid or Host IP/Name is unreachable",
                validate("nosuch.invalid", server.getLocalPort(), connector.getLocalPort()).get(1));
            assertEquals("Port$#$Port settings is incorrect or Websphere is down",
                validate("localhost", closedPort, connector.getLocalPort()).get(2));
            ArrayList msgs = validate("localhost", server.getLocalPort(), closedPort);
            assertEquals("Port$#$OK", msgs.get(2));
            assertEquals("Websphere SOAP Connector Port$#$Websphere SOAP Connector Port Settings  is incorrect", msgs.get(3));
            msgs = validate("localhost", server.getLocalPort(), connector.getLocalPort());
            // When host, port and connector all answer there are exactly five messages, the last
            // prefixed Specific_Error_Msg.
            assertEquals(5, msgs.size());
            assertEquals("Websphere SOAP Connector Port$#$OK", msgs.get(3));
            assertTrue(((String) msgs.get(4)).startsWith("Specific_Error_Msg$#$"));
            // the node, server and server host names may be left out
            msgs = new WebsphereValidator(new String[] {"-host:localhost", "-port:" + server.getLocalPort(),
                "-connectorport:" + connector.getLocalPort()}, Boolean.TRUE).getValidationMsgs();
            assertEquals("Websphere SOAP Connector Port$#$OK", msgs.get(3));
        } finally {
            server.close();
            connector.close();
        }
        WebsphereValidator validator = new WebsphereValidator(new String[] {"-host:localhost", "-port:1",
            "-nodename:n", "-servername:s", "-serverhostname:h"}, Boolean.TRUE);
        // Expected is the local host name up to its first dot, lowercased: "Build-01.lab" gives
        // "build-01".
        assertEquals(InetAddress.getLocalHost().getHostName().split("\\.")[0].toLowerCase(), validator.getNBTName("localhost"));
    }

    @Test
    public void validatorDecryptsThePasswordAndDropsItsSalt() {
        WebsphereValidator validator = new WebsphereValidator(new String[] {"-host:localhost", "-port:1",
            "-password:" + EgCrypt.encrypt("s3cret", true), "-alpassword:" + EgCrypt.encrypt("al", true),
            "-nodename:n", "-servername:s", "-serverhostname:h"}, Boolean.TRUE);
        // The alpassword field comes back decrypted, while the password field stays encrypted and
        // decrypts to the secret followed by "~EG~" and further text.
        assertEquals("al", validator.alPassword);
        assertTrue(EgCrypt.decrypt(validator.password).startsWith("s3cret~EG~"));
    }
}
