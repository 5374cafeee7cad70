package delegates;

/**
 * Receives the hardware version the receiver reports.
 */
public interface DelegateUpdateVersion {
    void updateVersion(int version);
}
