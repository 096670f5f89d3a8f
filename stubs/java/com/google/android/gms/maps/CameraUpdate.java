// Stand-in for com.google.android.gms.maps.CameraUpdate (Google Maps, not served): a camera change that a
// GoogleMap applies to itself.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    interface Change {
        CameraPosition apply(GoogleMap map);
    }

    final Change change;

    CameraUpdate(Change change) {
        this.change = change;
    }
}
