// Stand-in for an ML Kit internal (a renamed library class): an item whose p() gives its sort key.
package com.google.android.gms.internal.mlkit_vision_mediapipe;

public class m0_2 {
    private final Comparable key;

    public m0_2(Comparable key) {
        this.key = key;
    }

    public Comparable p() {
        return key;
    }
}
