/*
 * Mutable holder for one scan result: an int response code matched against ScanCodes, plus nine
 * string fields. The constructor sets all ten fields, and the setters replace them one at a time.
 * VerifyQrCodeActivity reads the response code, and SuccessDialogFragment reads the asset code and
 * the comma-separated product details.
 */
package com.lorvotra.smartdna6.Communicators;

public class ScanData {

    /**
     * Expected to hold a ScanCodes value, but nothing here limits it to one.
     */
    private int responseCode;
    private String responseMessage;
    private String assetCode;
    private String status;
    private String registrationTime;
    /**
     * SuccessDialogFragment needs exactly two comma-separated parts here: the first is sent as fc
     * and the second as bn.
     */
    private String productDetails;
    private String verificationCount;
    private String smartId;
    private String smartData;
    private String parentChild;

    public String getSmartId() {
        return smartId;
    }

    public void setSmartId(String smartId) {
        this.smartId = smartId;
    }

    public String getSmartData() {
        return smartData;
    }

    public void setSmartData(String smartData) {
        this.smartData = smartData;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }

    public String getAssetCode() {
        return assetCode;
    }

    public void setAssetCode(String assetCode) {
        this.assetCode = assetCode;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getRegistrationTime() {
        return registrationTime;
    }

    public void setRegistrationTime(String registrationTime) {
        this.registrationTime = registrationTime;
    }

    public String getProductDetails() {
        return productDetails;
    }

    public void setProductDetails(String productDetails) {
        this.productDetails = productDetails;
    }

    public String getVerificationCount() {
        return verificationCount;
    }

    public void setVerificationCount(String verificationCount) {
        this.verificationCount = verificationCount;
    }

    public void setParentChild(String parentChild) {
        this.parentChild = parentChild;
    }

    public String getParentChild() {
        return parentChild;
    }

    /**
     * Arguments follow field order and are stored as given with no checks, so any getter can
     * return null.
     */
    public ScanData(int responseCode, String responseMessage, String assetCode, String status, String registrationTime, String productDetails, String verificationCount, String smartId, String smartData, String parentChild) {
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
        this.assetCode = assetCode;
        this.status = status;
        this.registrationTime = registrationTime;
        this.productDetails = productDetails;
        this.verificationCount = verificationCount;
        this.smartId = smartId;
        this.smartData = smartData;
        this.parentChild = parentChild;
    }
}
