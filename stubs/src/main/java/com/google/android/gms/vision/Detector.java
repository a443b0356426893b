// Stand-in for Google Play services vision, which no registry serves for the support
// library (the registry has it only at 19.0.0, built on AndroidX). Plain: it is given no camera
// frames, so it detects nothing.
package com.google.android.gms.vision;

import android.util.SparseArray;

public class Detector<T> {

    private Processor<T> processor;

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T> {

        private final SparseArray<T> detectedItems;

        public Detections(SparseArray<T> detectedItems) {
            this.detectedItems = detectedItems;
        }

        public SparseArray<T> getDetectedItems() {
            return detectedItems;
        }
    }
}
