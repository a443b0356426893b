/*
 * Combines a list of reservation items, each cast to DealCard2, into one group card with type code
 * 1001. The constructor records the count and selects the first reservation whose offer is valid
 * at the current time, falling back to index 0. It then takes the organizer from the first
 * reservation's offer when that name is non-empty. getSelected returns the selected reservation,
 * falling back to the first or to null for an empty list. getSelectedTitle returns that
 * reservation's coupon URL, or an empty string when nothing is selected.
 */
package com.garrobex.mobile.mail.cards2;

import android.text.TextUtils;

import com.garrobex.mobile.mail.utils.DateTimeUtils;

import java.util.ArrayList;

public class ReservationGroupCard extends CalendarItem{

    ArrayList<DealCard2> reservations;

    int size = 0;
    int selectedIndex = 0;

    public ReservationGroupCard(ArrayList<CalendarItem> items) {
        super(1001, 0);

        reservations = new ArrayList<>();
        // items must not be null, and every element must be a DealCard2 or the cast throws
        // ClassCastException; null elements are added as they are.
        for(CalendarItem item : items){
            reservations.add((DealCard2)item);
        }
        // The count is taken once here and is not updated afterwards.
        size = reservations.size();
        selectCurrent();

        if (reservations.size()>0) {
            if (reservations.get(0) != null) {
                if (reservations.get(0).getOffer() != null) {
                    String name = reservations.get(0).getOffer().getOfferedBy();
                    if (!TextUtils.isEmpty(name)) {
                        setOrganizer(name);
                    }
                }
            }
        }
    }

    @Override
    protected boolean isValid() {
        return true;
    }

    public int getSize(){
        return size;
    }

    public DealCard2 getSelected(){
        if (reservations!=null && reservations.size()>0) {
            // An out-of-range index falls back to the first reservation instead of failing.
            if (selectedIndex >= 0 && selectedIndex < reservations.size()) {
                return reservations.get(selectedIndex);
            } else {
                return reservations.get(0);
            }
        }
        return null;
    }

    // Selects the first reservation whose validity window contains the current time
    private void selectCurrent() {
        long current = DateTimeUtils.currentMillis();
        // Index 0 stays selected when no offer covers the current time.
        selectedIndex = 0;
        for (int i=0; i<reservations.size(); i++) {
            OfferInfo offer = reservations.get(i).getOffer();
            long validTime = offer.getValidFrom();
            long expireTime = offer.getExpiry();
            // Both bounds are inclusive. Example: validFrom 100, expiry 200 and a current time of
            // 200 select this reservation, while 201 moves on to the next one.
            if (validTime<=current && current<=expireTime) {
                selectedIndex = i;
                break;
            }
        }
    }

    public String getSelectedTitle(){
        DealCard2 card = getSelected();

        if(card!=null){
            // The title shown for the group is the selected reservation's coupon URL.
            return card.getCouponUrl();
        }

        return "";
    }
}
