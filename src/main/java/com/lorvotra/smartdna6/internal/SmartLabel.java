/*
 * Plain mutable holder for one label's values, with no checks of its own: each setter stores its
 * argument and each getter returns it as is. The only conversion is copyProof, which has a list
 * form and a comma-separated text form, with getCopyProofString and setCopyProof(String) turning
 * one into the other at the database boundary.
 */
package com.lorvotra.smartdna6.internal;

import java.util.ArrayList;

/**
 * One label or queued scan: filled from the label cache, the server queue or a scan's extras.
 */
public class SmartLabel {

	/**
	 * Primitive fields such as id, d1 to j3, angle, time and orrcred start at zero, and String
	 * fields start at null, until a setter runs, so a label filled from a source that lacks a
	 * value keeps these defaults.
	 */
	private int id;
	private String barcode;
	/**
	 * d1 to j3 and angle pass through their setters and getters unchanged; nothing here checks
	 * their range or ties them to one another.
	 */
	private double d1;
	private double d2;
	private double d3;
	private double h1;
	private double h2;
	private double h3;
	private double j1;
	private double j2;
	private double j3;
	private double angle;
	private String productDetails;
	private String companyName;
	private String mobileNumber;
	private String scanTime;
	private String nfcData;
	private String nfcUID;
	private String url;
	private long time;
	private String webcred;
	private String colorProfile;
	private int orrcred;
	private String status;
	private String user;
	private String location;
	private String password;
	private String bitmask;
	private String newBitmask;
	private String emailId;
	// Held as a list; the database stores it as the list's numbers separated by commas.
	private ArrayList<Integer> copyProof;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getBarcode() {
		return barcode;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public double getD1() {
		return d1;
	}

	public void setD1(double d1) {
		this.d1 = d1;
	}

	public double getD2() {
		return d2;
	}

	public void setD2(double d2) {
		this.d2 = d2;
	}

	public double getD3() {
		return d3;
	}

	public void setD3(double d3) {
		this.d3 = d3;
	}

	public double getH1() {
		return h1;
	}

	public void setH1(double h1) {
		this.h1 = h1;
	}

	public double getH2() {
		return h2;
	}

	public void setH2(double h2) {
		this.h2 = h2;
	}

	public double getH3() {
		return h3;
	}

	public void setH3(double h3) {
		this.h3 = h3;
	}

	public double getJ1() {
		return j1;
	}

	public void setJ1(double j1) {
		this.j1 = j1;
	}

	public double getJ2() {
		return j2;
	}

	public void setJ2(double j2) {
		this.j2 = j2;
	}

	public double getJ3() {
		return j3;
	}

	public void setJ3(double j3) {
		this.j3 = j3;
	}

	public double getAngle() {
		return angle;
	}

	public void setAngle(double angle) {
		this.angle = angle;
	}

	public String getProductDetails() {
		return productDetails;
	}

	public void setProductDetails(String productDetails) {
		this.productDetails = productDetails;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public void setMobileNumber(String mobileNumber) {
		this.mobileNumber = mobileNumber;
	}

	public void setScanTime(String scanTime) {
		this.scanTime = scanTime;
	}

	public String getScanTime() {
		return scanTime;
	}

	public String getNfcData() {
		return nfcData;
	}

	public void setNfcData(String nfcData) {
		this.nfcData = nfcData;
	}

	public String getNfcUID() {
		return nfcUID;
	}

	public void setNfcUID(String nfcUID) {
		this.nfcUID = nfcUID;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getWebcred() {
		return webcred;
	}

	public void setWebcred(String webcred) {
		this.webcred = webcred;
	}

	public String getColorProfile() {
		return colorProfile;
	}

	public void setColorProfile(String colorProfile) {
		this.colorProfile = colorProfile;
	}

	public int getOrrcred() {
		return orrcred;
	}

	public void setOrrcred(int orrcred) {
		this.orrcred = orrcred;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getBitmask() {
		return bitmask;
	}

	public void setBitmask(String bitmask) {
		this.bitmask = bitmask;
	}

	public String getNewBitmask() {
		return newBitmask;
	}

	public void setNewBitmask(String newBitmask) {
		this.newBitmask = newBitmask;
	}

	public String getEmailId() {
		return emailId;
	}

	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}

	/**
	 * Returns the label's own list, not a copy, so a caller's changes to it show up in
	 * getCopyProofString; it is null until either setter stores one.
	 */
	public ArrayList<Integer> getCopyProof() {
		return copyProof;
	}

	/**
	 * ArrayList.toString gives "[4, 7]" and stripping the brackets leaves "4, 7", with a space
	 * after each comma. An empty list gives "" and so does null, so the two cannot be told apart
	 * from this string.
	 */
	public String getCopyProofString() {
		return copyProof == null ? "" : copyProof.toString().replaceAll("\\[|\\]", "");
	}

	/**
	 * Keeps the caller's list itself, so later changes the caller makes to that list change this
	 * label too.
	 */
	public void setCopyProof(ArrayList<Integer> copyProof) {
		this.copyProof = copyProof;
	}

	/**
	 * Parses the stored text form through Utils.stringToIntArray. A bare null literal matches both
	 * overloads and does not compile, so cast it to choose one.
	 */
	public void setCopyProof(String copyProof) {
		this.copyProof = Utils.stringToIntArray(copyProof);
	}
}
