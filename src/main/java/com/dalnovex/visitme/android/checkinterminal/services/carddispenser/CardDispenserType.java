/*
 * Names the two card dispenser variants, CardDispenser310N and CardDispenser350N.
 */
package com.dalnovex.visitme.android.checkinterminal.services.carddispenser;

public enum CardDispenserType {
    CardDispenser310N,
    CardDispenser350N
}
