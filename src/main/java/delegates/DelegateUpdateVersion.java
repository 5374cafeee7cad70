package delegates;

/**
 * The single int argument is named errorID; what each value means is left to implementers.
 */
public interface DelegateUpdateVersion {
    void updateVersion(int errorID);
}
