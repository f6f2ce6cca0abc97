import java.util.ArrayList;

/**
 * Does the manager's part for a Websphere server: builds the validator from the command line
 * (-host:h -port:p -connectorport:c -nodename:n -servername:s -serverhostname:h ...) and prints
 * what it found.
 */
public class ValidateWebsphere {

    public static void main(String[] args) {
        ArrayList msgs = new WebsphereValidator(args, Boolean.TRUE).getValidationMsgs();
        for (int i = 0; i < msgs.size(); i++) {
            System.out.println(msgs.get(i));
        }
    }
}
