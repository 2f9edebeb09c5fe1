/*
 * Callback contract that lets a Bluetooth device search report its completion to the caller.
 */
package fentaVio;

public interface ISearchDevices {

    /**
     * Called when an inquiry completes, while isSearchInProgress still returns true; the found
     * devices come from getRemoteDevices.
     */
    public void devicesFound();

}
