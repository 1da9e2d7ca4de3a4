package com.ralleno.jinguanjia.bean;

/**
 * A contact: name, description and phone.
 */
public class ContactListData {

	private String name;
	private String description;
	private String tel;

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getTel() {
		return tel;
	}
}
