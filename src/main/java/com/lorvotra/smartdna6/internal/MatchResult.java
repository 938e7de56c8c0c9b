/*
 * Holds the outcome of analyzing one credential: integer status codes with their text labels,
 * measured distances, heights and angles, and flags for which detection steps succeeded. Instance
 * fields carry one scan's measurements, while the label and reference circle values, iqr and the
 * copy_proof list are static and so shared by every instance in the process. Most getters return a
 * measurement rounded half-up to two places through round. isCopyProofMatch compares a list of
 * status codes position by position against copy_proof, and getStatus turns a code into its label.
 */
package com.lorvotra.smartdna6.internal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * This class keeps the match result and related properties of
 * an analyzed credential
 */
public class MatchResult implements Cloneable {
	// DO NOT CHANGE BELOW CONSTANTS
	//-------------------------------
    public static final int MATCH_VALID_QR = 24;
    /**
     * These values are what getStatus switches on and what copy_proof stores by position, so
     * changing one changes both the label returned and the copy-proof comparison.
     */
    public static final int MATCH_ABSOLUTE_DUPLICATE = 23;
    public static final int MATCH_ABSOLUTE_TAMPERED = 22;
    public static final int MATCH_ABSOLUTE_VERIFIED = 21;
    public static final int MATCH_ORRCREDENTIAL_DISCREPANT = 20;
    public static final int MATCH_ORR_NOTSCANNED = 19;
    public static final int MATCH_ORRFILE_NOTFOUND = 18;
    public static final int MATCH_ORRLABEL_ERROR2 = 17;
    public static final int MATCH_ORRLABEL_DARKSCAN = 16;
    public static final int MATCH_ORRLABEL_ERROR = 15;
    public static final int MATCH_ORRCREDENTIAL_DUPLICATE = 14;
    public static final int MATCH_ORRCREDENTIAL_VERIFIED = 13;
    public static final int MATCH_ORRCREDENTIAL_REGISTERED = 12;
    public static final int MATCH_REF_ERROR = 11;
    public static final int MATCH_LABEL_ERROR = 10;
    public static final int MATCH_ALIGNMENT_INVALID = 9;
    public static final int MATCH_HEIGHT_INVALID = 8;
    public static final int MATCH_CREDENTIAL_INVALID = 7;
    public static final int MATCH_CREDENTIAL_INTRUSION_LINECUT = 6;
    public static final int MATCH_CREDENTIAL_INTRUSION = 5;
    public static final int MATCH_CREDENTIAL_VERIFIED = 4;
    public static final int MATCH_CREDENTIAL_REGISTERED = 3;
    public static final int MATCH_BARCODE_ERROR = 2;
    public static final int MATCH_VOID_ERROR = 1;
    public static final int MATCH_PENDING = 0;
	//-------------------------------------------------------------------------

	// copy proof array with 10 points
	public static ArrayList<Integer> copy_proof = new ArrayList(Arrays.asList(
			MATCH_VOID_ERROR,MATCH_LABEL_ERROR,MATCH_BARCODE_ERROR,MATCH_ALIGNMENT_INVALID,
			MATCH_CREDENTIAL_REGISTERED,MATCH_HEIGHT_INVALID,
			MATCH_CREDENTIAL_VERIFIED,MATCH_CREDENTIAL_INVALID,
			MATCH_CREDENTIAL_INTRUSION,MATCH_CREDENTIAL_INTRUSION_LINECUT
			)); 

	// variables related to label
	public static double label_x = 0;
	public static double label_y = 0;
	public static double label_radius = 0;
	public static double label_x1 = 0;
	public static double label_y1 = 0;
	public static double label_radius1 = 0;

	// variables related to ref points
	public static double ref_x = 0;
	public static double ref_y = 0;
	public static double ref_radius = 0;
	public static double ref_x1 = 0;
	public static double ref_y1 = 0;
	public static double ref_radius1 = 0;

	// iqr status
	public static int iqr = 0;


	// variables related to ldna
	public String barcode = "NF";
	/**
	 * getRatio reads only dist1 and dist2; getD1, getD2 and getD3 each return one of dist1 to
	 * dist3.
	 */
	public double dist1 = 0;
	public double dist2 = 0;
	public double dist3 = 0;
	public double angle = 0;

	public double dist_h1 = 0;
	public double dist_h2 = 0;
	public double dist_h3 = 0;

	public double oldd3 = 0;
	public double old3 = 0;

	public double oldd1 = 0;
	public double oldd2 = 0;

	public double oldh1 = 0;
	public double oldh2 = 0;

	public double angle1 = 0;
	public double angle4 = 0;

	public double dists1s2 = 0;
	public double dists0s3 = 0;

	public double j1 = 0;
	public double j2 = 0;
	public double j3 = 0;

	public double refcendist = 0;
	public double d3angle = 0;

	public int label_size;

	public boolean intrusion = false; // tampered
	/**
	 * Holds one of the MATCH_ codes; the default 0 equals MATCH_PENDING, which getStatus reports
	 * as Invalid.
	 */
	public int status = 0; // non matching
	public int statusIQR = 0;
	public double height = 0;

	public boolean referenceFound = false;
	public boolean barcodeDecoded = false;
	public boolean orrDecoded = false;
	public boolean labelFound = false;
	public boolean misaligned = false;
	public boolean wrong_height = false;
	public boolean internal;
	public boolean full_hybrid = false;
	public boolean semi_hybrid = false;
	public int level = 0;
	public int tolerance_adjust = 0;
	public boolean delay = false;

	/**
	 * Converts the exact binary value of the double to BigDecimal, then rounds to precision
	 * decimal places with the given BigDecimal rounding constant: 0.125 at precision 2 with
	 * ROUND_HALF_UP gives 0.13. NaN or an infinite value makes the BigDecimal constructor throw
	 * NumberFormatException, so callers must pass finite values.
	 */
	public static double round(double value, int precision, int roundingMode) {
		return new BigDecimal(value).setScale(precision, roundingMode)
				.doubleValue();
	}

	/**
	 * Always returns a value of at least 1, larger distance over smaller, to two places. For
	 * example, dist1 10 and dist2 4 give 2.5. Equal distances, including both zero, return 1 with
	 * no division. One distance zero and the other positive gives infinity.
	 */
	public double getRatio(){
		double ratio = 0;
		if (dist1 > dist2){
			// An infinite quotient (dist2 0) is not rounded: round throws for it.
			ratio = dist2 == 0 ? Double.POSITIVE_INFINITY : round(dist1 / dist2,2,BigDecimal.ROUND_HALF_UP);
		}else if (dist2 > dist1){
			ratio = dist1 == 0 ? Double.POSITIVE_INFINITY : round(dist2 / dist1,2,BigDecimal.ROUND_HALF_UP);
		}else{
			ratio = 1;
		}

		return ratio;
	}

	/**
	 * Returns dist1 rounded half-up to two places, so 3.456 gives 3.46.
	 */
	public double getD1(){
		double d1 = 0;
		if (dist1 > 0 && dist2 > 0){
			d1 = round(dist1 / dist2, 4, BigDecimal.ROUND_HALF_UP);
    	}
		d1 = round(dist1, 2, BigDecimal.ROUND_HALF_UP);
		
		return d1;
	}

	/**
	 * Rounds angle1 with no sign check, unlike getAngle, so a negative angle stays negative and
	 * NaN makes round throw.
	 */
	public double getAngle1(){
		return round(angle1, 2, BigDecimal.ROUND_HALF_UP);
	}

	public double getAngle4(){
		return round(angle4, 2, BigDecimal.ROUND_HALF_UP);
	}

	/**
	 * Returns dist2 rounded half-up to two places.
	 */
	public double getD2(){
		double d2 = 0;
		if (dist1 > 0 && dist3 > 0){
			d2 = round(dist1 / dist3, 4, BigDecimal.ROUND_HALF_UP);
    	}
		d2 = round(dist2, 2, BigDecimal.ROUND_HALF_UP);
		
		return d2;
	}

	/**
	 * Returns dist3 rounded half-up to two places.
	 */
	public double getD3(){
		double d3 = 0;
		if (dist2 > 0 && dist3 > 0){
			d3 = round(dist2 / dist3, 4, BigDecimal.ROUND_HALF_UP);
    	}
		d3 = round(dist3, 2, BigDecimal.ROUND_HALF_UP);
		
		return d3;
	}

	/**
	 * This and the getters down to getoldH2 each return their own field (oldd3, old3, oldd1,
	 * oldd2, oldh1, oldh2) rounded half-up to two places.
	 */
	public double getoldD3(){
		double d3 = 0;
		if (dist2 > 0 && oldd3 > 0){
			d3 = round(dist2 / oldd3, 4, BigDecimal.ROUND_HALF_UP);
    	}
		d3 = round(oldd3, 2, BigDecimal.ROUND_HALF_UP);
		
		return d3;
	}
	
	public double getold3(){
		double d3 = 0;
		if (dist2 > 0 && oldd3 > 0){
			d3 = round(dist2 / oldd3, 4, BigDecimal.ROUND_HALF_UP);
    	}
		d3 = round(old3, 2, BigDecimal.ROUND_HALF_UP);
		
		return d3;
	}
	
	public double getoldD1(){
		double d1 = 0;
		if (dist2 > 0 && oldd3 > 0){
			d1 = round(dist2 / oldd3, 4, BigDecimal.ROUND_HALF_UP);
    	}
		d1 = round(oldd1, 2, BigDecimal.ROUND_HALF_UP);
		
		return d1;
	}
	
	public double getoldD2(){
		double d2 = 0;
		if (dist2 > 0 && oldd3 > 0){
			d2 = round(dist2 / oldd3, 4, BigDecimal.ROUND_HALF_UP);
    	}
		d2 = round(oldd2, 2, BigDecimal.ROUND_HALF_UP);
		
		return d2;
	}
	
	public double getoldH1(){
		double h1 = 0;
		if (dist2 > 0 && oldd3 > 0){
			h1 = round(dist2 / oldd3, 4, BigDecimal.ROUND_HALF_UP);
    	}
		h1 = round(oldh1, 2, BigDecimal.ROUND_HALF_UP);
		
		return h1;
	}
	
	public double getoldH2(){
		double h2 = 0;
		if (dist2 > 0 && oldd3 > 0){
			h2 = round(dist2 / oldd3, 4, BigDecimal.ROUND_HALF_UP);
    	}
		h2 = round(oldh2, 2, BigDecimal.ROUND_HALF_UP);
		
		return h2;
	}
	
	/**
	 * getH1, getH2 and getH3 return dist_h1, dist_h2 and dist_h3 in turn, rounded half-up to two
	 * places.
	 */
	public double getH1(){
		double h1 = 0;
		if (dist_h1 > 0 && dist_h2 > 0){
			h1 = round(dist_h1 / dist_h2, 4, BigDecimal.ROUND_HALF_UP);
    	}
		
		h1 = round(dist_h1, 2, BigDecimal.ROUND_HALF_UP);
		
		return h1;
	}

	public double getH2(){
		double h2 = 0;
		if (dist_h1 > 0 && dist_h3 > 0){
			h2 = round(dist_h1 / dist_h3, 4, BigDecimal.ROUND_HALF_UP);
    	}
		
		h2 = round(dist_h2, 2, BigDecimal.ROUND_HALF_UP);
		
		return h2;
	}

	public double getH3(){
		double h3 = 0;
		if (dist_h2 > 0 && dist_h3 > 0){
			h3 = round(dist_h2 / dist_h3, 4, BigDecimal.ROUND_HALF_UP);
    	}
		
		h3 = round(dist_h3, 2, BigDecimal.ROUND_HALF_UP);
		
		return h3;
	}

	/**
	 * Zero, negative and NaN angles all fail the test and return 0 without reaching round; a
	 * positive 12.3456 returns 12.35.
	 */
	public double getAngle(){
		double a = 0;
		
		if (angle > 0){
			a = round(angle, 2, BigDecimal.ROUND_HALF_UP);
		}
    		
		return a;
	}

	/**
	 * j1 to j3 are stored and returned exactly as set, with no rounding.
	 */
	public double getJ1(){
		return j1;
	}

	public void setJ1(double d){
		j1 = d;
	}

	public double getJ2(){
		return j2;
	}

	public void setJ2(double d){
		j2 = d;
	}

	public double getJ3(){
		return j3;
	}

	public void setJ3(double d){
		j3 = d;
	}

	// method for comparing received copy proof with original copy proof array
	public boolean isCopyProofMatch(ArrayList<Integer> cp){
		boolean match = false;
		int count = 0;
		
		// Both lists null counts as a match; one null or differing sizes leaves count at 0, so the
		// result is false.
		if (cp == null && copy_proof == null)	{
			match = true;
		}else if (cp == null || copy_proof == null)	{
			match = false;
		}else if (cp.size() != copy_proof.size()){
			match = false;
		}else if (cp.size() == copy_proof.size()){
			for (int i = 0; i < cp.size(); i++){
				// Positions are compared one to one, so the same codes in another order do not add
				// to count.
				if (copy_proof.get(i) == cp.get(i)){
					// if same thing obtained, then count
					count++;
				}
			}
		}

		// The threshold is a fixed count, not a share of the size: against the 10-entry
		// copy_proof, 6 equal positions give true and 5 give false, and lists of 5 or fewer
		// entries can never match.
		if (count > 5){
			// more than 50% matching is considered match
			match = true;
		}
		return match;
	}

	/**
	 * Object.clone copies each instance field; the static label, ref, iqr and copy_proof values
	 * belong to the class and stay shared.
	 */
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * Codes without a case, including MATCH_PENDING, MATCH_CREDENTIAL_INVALID and every code from
	 * MATCH_ORRCREDENTIAL_REGISTERED upward, keep the default Invalid.
	 */
	public static String getStatus(int status) {
		String retval = "Invalid";
		switch (status) {
		case MATCH_CREDENTIAL_VERIFIED:
			retval = "Verified";	
			break;
		case MATCH_CREDENTIAL_REGISTERED:
			retval = "Registered";
			break;
		case MATCH_CREDENTIAL_INTRUSION:	
			retval = "Tampered";
			break;
		case MATCH_CREDENTIAL_INTRUSION_LINECUT:	
			retval = "Tampered with line cut";
			break;
		case MATCH_BARCODE_ERROR:
			retval = "Barcode Error";
			break;
		case MATCH_LABEL_ERROR:
			retval = "Label Error";
			break;
		case MATCH_HEIGHT_INVALID:
			retval = "Height Error";
			break;
		case MATCH_REF_ERROR:
			retval = "Reference Error";
			break;
		case MATCH_ALIGNMENT_INVALID:
			retval = "Alignment Error";
			break;
		case MATCH_VOID_ERROR:
			retval = "Void";
			break;
		}

		return retval;
	}
}
