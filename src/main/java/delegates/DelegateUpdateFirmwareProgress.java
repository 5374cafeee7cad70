/*
 * Single-method listener that receives progress as an integer percent value.
 */
package delegates;

public interface DelegateUpdateFirmwareProgress {
    void updateProgress(int percent);
}
