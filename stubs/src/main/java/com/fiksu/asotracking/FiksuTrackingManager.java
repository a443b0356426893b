// Stand-in for the Fiksu install-tracking SDK, which no registry serves: records nothing.
package com.fiksu.asotracking;

import android.content.Context;

public class FiksuTrackingManager {

    public enum PurchaseEvent { EVENT1, EVENT2, EVENT5 }

    public static void uploadPurchase(Context context, PurchaseEvent event, double price, String currency) {}
}
