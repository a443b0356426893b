/*
 * A FlightCard built from the same JSON arguments that is marked flagged once the superclass
 * constructor finishes.
 */
package com.garrobex.mobile.mail.cards2;

import org.json.JSONObject;

public class JsonRecord extends FlightCard {
	public JsonRecord(JSONObject compInfo, JSONObject rmodel, String SMID,String accountRowIndex) {
		super(compInfo, rmodel, SMID,accountRowIndex);
		
		flagged = true;
	}

}
