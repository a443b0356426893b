package com.garrobex.mobile.mail.cards2;

/**
 * Holds one leg of a train reservation: station names, codes, train number, description, zones,
 * and departure and arrival times in milliseconds. TrainCard fills it while parsing and reads it
 * back for segment selection, status, labels and notifications. Nothing is validated; each setter
 * stores its argument as given.
 */
public class TrainSegment {
	private String departureName = "";
	/**
	 * Boxed Long starting at 0; TrainCard compares it with > and passes it where a long is
	 * expected, so it must not be set to null.
	 */
	private Long departureTime = Long.valueOf(0);
	private String arrivalName = "";
	private String departureCode = "";
	private String arrivalCode = "";
	private String trainNumber = "";
	private String description = "";
	private String departureStationName = "";
	private String arrivalStationName = "";
	private String departureNotes = ""; 
	private String arrivalNotes = "";
	/**
	 * Unlike the strings above, the zones start as null, and TrainCard checks them with
	 * TextUtils.isEmpty before using them.
	 */
	private String departureTimeZone;
	private String arrivalTimeZone;
	/**
	 * Same rule as departureTime: it defaults to 0 and must stay non-null.
	 */
	private Long arrivalTime = Long.valueOf(0);
	
	public Long getDepartureTime() {
		return departureTime;
	}
	
	public void setDepartureTime(Long departureTime) {
		this.departureTime = departureTime;
	}
	
	public String getArrivalName() {
		return arrivalName;
	}
	public void setArrivalName(String arrivalName) {
		this.arrivalName = arrivalName;
	}
	public String getDepartureCode() {
		return departureCode;
	}
	public void setDepartureCode(String departureCode) {
		this.departureCode = departureCode;
	}
	public String getArrivalCode() {
		return arrivalCode;
	}
	public void setArrivalCode(String arrivalCode) {
		this.arrivalCode = arrivalCode;
	}
	public String getTrainNumber() {
		return trainNumber;
	}
	public void setTrainNumber(String trainNumber) {
		this.trainNumber = trainNumber;
	}
	public void setDescription(String description) {
		this.description = description;
	}

	public String getDepartureName() {
		return departureName;
	}
	public void setDepartureName(String departureName) {
		this.departureName = departureName;
	}
	public String getDepartureStationName() {
		return departureStationName;
	}
	/**
	 * TrainCard sets this from the same "name" value it gives departureName.
	 */
	public void setDepartureStationName(String departureStationName) {
		this.departureStationName = departureStationName;
	}
	public String getArrivalStationName() {
		return arrivalStationName;
	}
	public void setArrivalStationName(String arrivalStationName) {
		this.arrivalStationName = arrivalStationName;
	}
	public String getDepartureNotes() {
		return departureNotes;
	}
	
	public void setArrivalTimeZone(String arrivalTimeZone) {
		this.arrivalTimeZone = arrivalTimeZone;
	}
	
	public void setDepartureTimeZone(String departureTimeZone) {
		this.departureTimeZone = departureTimeZone;
	}
	
	public String getArrivalNotes() {
		return arrivalNotes;
	}
	public Long getArrivalTime() {
		return arrivalTime;
	}

	public void setArrivalTime(Long arrivalTime) {
		this.arrivalTime = arrivalTime;
	}

	public String getDepartureTimeZone() {
		return departureTimeZone;
	}

	public String getArrivalTimeZone() {
		return arrivalTimeZone;
	}

}
