/*
 * Holds one tracking row's time, place and temperature text.
 */
package com.lorvotra.smartdna6.internal;

class SmartDataModel {
    public String time;
    public String latlng;
    public String temp;

}
