/*
 * Serializable holder for the taxi driver's profile and duty state, filled field by field through
 * setters and read through getters. It holds no logic and does no checks, so any value, null
 * included, is stored as given. Because it is Serializable, a Driver can be put into an Intent or
 * Bundle extra.
 */
package com.solnemex.android.beauty.entity;

import java.io.Serializable;

/**
 * The taxi driver using the app, built from the saved preferences (ActivityMain.getCurDriver).
 */
public class Driver implements Serializable {

	/**
	 * Integer rather than int, so an id that was never set is null and not 0; callers must check
	 * it before unboxing.
	 */
	private Integer id;
	private String name;
	private String tel;
	private String passwd;
	private String carCode;
	private String carServiceType;
	private String carBrand;
	private String companyName;
	private String license;
	private String identityCard;
	/**
	 * Starts false, so a newly built Driver is off duty until setOnDuty(true) is called.
	 */
	private boolean onDuty = false;

	public Driver() {
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}

	public String getCarCode() {
		return carCode;
	}

	public void setCarCode(String carCode) {
		this.carCode = carCode;
	}

	public void setCarServiceType(String carServiceType) {
		this.carServiceType = carServiceType;
	}

	public void setCarBrand(String carBrand) {
		this.carBrand = carBrand;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	/** 运营资格证号 */
	public String getLicense() {
		return license;
	}

	public void setLicense(String license) {
		this.license = license;
	}

	public String getIdentityCard() {
		return identityCard;
	}

	public void setIdentityCard(String identityCard) {
		this.identityCard = identityCard;
	}

	public boolean isOnDuty() {
		return onDuty;
	}

	public void setOnDuty(boolean onDuty) {
		this.onDuty = onDuty;
	}
}
