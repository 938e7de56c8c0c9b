package com.lorvotra.smartdna6.internal;

public class ORRCredentialReader {

    /**
     * Always returns MATCH_PENDING, whatever scannedText holds.
     */
    public int executeORR(String scannedText){
        int matchStatus = MatchResult.MATCH_PENDING;

        return matchStatus;
    }
}
