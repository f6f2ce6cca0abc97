/**
 * Settings shared by the agent's parts.
 */
public class EgAgentCommon {

    /** The shortest sleep while polling, in milliseconds. */
    public static long minimumSleep = 100;
}
