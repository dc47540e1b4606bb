// Stand-in for the Google Maps fragment: a map is a renderer, so this shows a blank view and keeps a GoogleMap.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns a blank view where Maps would render the map.
        return new View(getActivity());
    }

    public GoogleMap getMap() {
        return map;
    }
}
