/*
 * Stand-in for the Brother Print SDK (com.brother.ptouch.sdk), which is not served: only the members
 * that the project calls.
 */
package com.brother.ptouch.sdk;

/** The label rolls; PrinterInfo.labelNameIndex holds one's ordinal. */
public class LabelInfo {
    public enum QL700 { W50, W62, W29H90, W62RB, W60H86 }
}
