/*
 * Listener interface with a single no-argument callback, onFWUpdated, carrying no data.
 */
package delegates;

public interface DelegateFWUpdated {
    void onFWUpdated();
}
