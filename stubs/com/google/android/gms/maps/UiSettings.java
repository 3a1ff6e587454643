// Stand-in for Google Maps' UiSettings.
package com.google.android.gms.maps;

/**
 * Only stores the flag; no button is shown or hidden.
 */
public class UiSettings {
    private boolean myLocationButtonEnabled = true;

    public boolean isMyLocationButtonEnabled() {
        return myLocationButtonEnabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
