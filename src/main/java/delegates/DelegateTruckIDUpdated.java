/*
 * Single-method listener that receives the truck ID as a String.
 */
package delegates;

public interface DelegateTruckIDUpdated {
    void updateTruckID(String truckID);
}
