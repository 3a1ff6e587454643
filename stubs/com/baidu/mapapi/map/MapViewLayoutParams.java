// Stand-in for the Baidu map SDK's MapViewLayoutParams: where a view added to the MapView stands.
package com.baidu.mapapi.map;

import android.view.ViewGroup;

import com.baidu.mapapi.model.LatLng;

public class MapViewLayoutParams extends ViewGroup.LayoutParams {
    public enum ELayoutMode { mapMode, absoluteMode }

    public final LatLng position;
    public final ELayoutMode layoutMode;

    MapViewLayoutParams(LatLng position, ELayoutMode layoutMode) {
        super(WRAP_CONTENT, WRAP_CONTENT);
        this.position = position;
        this.layoutMode = layoutMode;
    }

    public static class Builder {
        private LatLng position;
        private ELayoutMode layoutMode = ELayoutMode.absoluteMode;

        public Builder position(LatLng position) {
            this.position = position;
            return this;
        }

        /**
         * Ignores both alignment values in this stub, unlike the Baidu SDK's builder, which keeps
         * them for placing the view.
         */
        public Builder align(int horizontal, int vertical) {
            return this;
        }

        public Builder layoutMode(ELayoutMode layoutMode) {
            this.layoutMode = layoutMode;
            return this;
        }

        public MapViewLayoutParams build() {
            return new MapViewLayoutParams(position, layoutMode);
        }
    }
}
