/**
 * The helper an upgrade package carries; the agent calls it around the package's files.
 */
public interface UpgradeHelper {

    void preInstallProcessing();

    void filePreProcessing(String file);

    void filePostProcessing(String file);

    void postInstallProcessing();
}
