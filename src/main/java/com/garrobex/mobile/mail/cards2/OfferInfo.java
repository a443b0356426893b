/*
 * Reads an offer JSON object into plain fields: name and URL, item name, price range, discount,
 * seller, validity dates, inventory, rating and offeredBy. Missing keys leave empty text from
 * optString or the defaults of 0 and -1. Dates are parsed with CalendarItem helpers, and
 * validThrough also fills expiry, which DealCard2 reads together with validFrom to build its
 * window. The image is dropped when the offer carries none of the detail fields.
 */
package com.garrobex.mobile.mail.cards2;

import android.text.TextUtils;

import com.garrobex.mobile.mail.utils.Utils;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;

public class OfferInfo {
	private String name;
	private String image;
	private String discount;
	private String discountCode;
	private String sellerName;
	/**
	 * validThrough and expiry hold the same value after parse, and both stay 0 when validThrough
	 * is missing or fails to parse.
	 */
	private long validThrough;
	private String minPrice;
	private String maxPrice;
	/**
	 * -1 until an aggregateRating object is read.
	 */
	private int ratingCount = -1;
	private Double rating = -1.0;
	private String inventoryLevel;
	private String offeredBy;
	private String itemName;
	private long validFrom = 0;
	private long expiry = 0;
	private String sellerUrl;
	private String url;

	public void parse(JSONObject offerObj) {
		name = offerObj.optString("name");
		url = offerObj.optString("url");
		
		JSONObject obj = offerObj.optJSONObject("itemOffered");		
		if (obj != null) {
			itemName = obj.optString("name");
		}
		
		obj = offerObj.optJSONObject("priceSpecification");		
		if (obj != null) {
			minPrice = obj.optString("minPrice");
			maxPrice = obj.optString("maxPrice");
		}
		
		discount = offerObj.optString("x-discount");
		discountCode = offerObj.optString("x-discountCode");
		
		obj = offerObj.optJSONObject("seller");
		if (obj != null) {
			sellerName = obj.optString("name");
			sellerUrl = obj.optString("url");
		}
		 
		// The parsed calendar is given the zone read from the same text before its millis are
		// taken. A parse failure is logged and leaves both fields at 0.
		String validThroughText = offerObj.optString("validThrough");
		if (!TextUtils.isEmpty(validThroughText)) {
			Calendar validDate = null;
			validDate = CalendarItem.parseCardDate(validThroughText);
	        TimeZone zone = CalendarItem.parseTimeZone(validThroughText);
	        if(validDate!=null) {
	            validDate.setTimeZone(zone);
	            validThrough = validDate.getTimeInMillis();
	            expiry = validThrough;
	        }
	        else
	        	Utils.logException(new Exception("validDate == null, validThrough:"+validThroughText));
		}
		
		// validFrom is parsed the same way but fills only validFrom; DealCard2 reads 0 as no start
		// and uses its fallback.
		String validFromText = offerObj.optString("validFrom");
		if (!TextUtils.isEmpty(validFromText)) {
			Calendar validDate = null;
			validDate = CalendarItem.parseCardDate(validFromText);
	        TimeZone zone = CalendarItem.parseTimeZone(validFromText);
	        if(validDate!=null) {
	            validDate.setTimeZone(zone);
	            validFrom = validDate.getTimeInMillis();
	         } else
	        	 Utils.logException(new Exception("validDate == null, validFrom:"+validFromText));
		}
		
		obj = offerObj.optJSONObject("inventoryLevel");
		if (obj != null) {
			inventoryLevel = obj.optString("description");
		}
			
		obj = offerObj.optJSONObject("aggregateRating");
		if (obj != null) {
			// optInt gives 0 for an absent ratingCount, replacing the -1 default. ratingValue goes
			// through Double.valueOf; non-numeric text is logged and rating keeps its default.
			ratingCount = obj.optInt("ratingCount");
			String countText = obj.optString("ratingValue");
			if (!TextUtils.isEmpty(countText)) {
				try {
					rating = Double.valueOf(countText);
				} catch (NumberFormatException e) {
					Utils.logException(e);
				}
			}
		}
		
		obj = offerObj.optJSONObject("offeredBy");
		if (obj != null) {
			offeredBy = obj.optString("name");
		}		
	    
		// The image is read last because hasNoDetails depends on every other field already being
		// parsed.
		image = offerObj.optString("image");
		if (hasNoDetails()) 
	    	image = "";	    		
	}
	
	/**
	 * True only when every price, discount, seller and inventory field is empty and neither
	 * ratingCount nor rating is positive. The -1 defaults and a parsed 0 both count as no rating.
	 */
	private boolean hasNoDetails() {
		return TextUtils.isEmpty(minPrice) && TextUtils.isEmpty(maxPrice) && TextUtils.isEmpty(discount) && TextUtils.isEmpty(discountCode) && TextUtils.isEmpty(sellerName) && TextUtils.isEmpty(inventoryLevel) && ratingCount <= 0 && !(rating > 0);		
	}
	
	public String getName() {
		return name;
	}

	public String getImage() {
		return image;
	}

	public String getUrl() {
		return url;
	}

	public String getDiscount() {
		return discount;
	}

	public String getDiscountCode() {
		return discountCode;
	}

	public String getSellerName() {
		return sellerName;
	}

	public String getMaxPrice() {
		return maxPrice;
	}

	public String getMinPrice() {
		return minPrice;
	}

	public Long getValidThrough() {
		return validThrough;
	}

	public int getRatingCount() {
		return ratingCount;
	}

	public Double getRating() {
		return rating;
	}

	public String getInventoryLevel() {
		return inventoryLevel;
	}

	public Long getValidFrom() {
		return validFrom;
	}

	public Long getExpiry() {
		return expiry;
	}
	
    public String getOfferedBy() {
        return offeredBy;
    }
}
