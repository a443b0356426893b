package com.garrobex.mobile.mail.cards;

// MenuLabel class for storing menu item label and checked status

public class MenuLabel {
	private boolean checked;
	private String label;

	//
	// Constructor
	//
	
	public MenuLabel(boolean checked, String label) {
		this.checked = checked;
		this.label = label;
	}
	
	//
	// Public methods
	//
	
	public void setChecked(boolean checked) {
		// Only the checked state can change; the label is fixed when the object is built.
		this.checked = checked;
	}

	public boolean isChecked() {
		return checked;
	}

	public String getLabel() {
		return label;
	}
}
