/*
 * Reports any scanned text as MATCH_PENDING without reading the text.
 */
package com.lorvotra.smartdna6.internal;

public class ORRCredentialReader {

    public int executeORR(String scannedText){
        return MatchResult.MATCH_PENDING;
    }
}
