/*
 * School entry with id, name and logo url. It has no setters, so Gson fills it by reflection.
 */
package com.veldelin.simpleness.entity;

public class MyNetSchoolInfo {
	private int id;
	private String companyName, logoUrl;

	public int getId() {
		return id;
	}

	public String getCompanyName() {
		return companyName;
	}

	public String getLogoUrl() {
		return logoUrl;
	}
}
