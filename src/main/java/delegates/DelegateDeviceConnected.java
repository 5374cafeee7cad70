/*
 * Listener interface with a single no-argument callback, onDeviceConnected, carrying no data.
 */
package delegates;

public interface DelegateDeviceConnected {
    void onDeviceConnected();
}
