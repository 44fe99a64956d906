/*
 * Fixed request strings for the sensor board, named for temperature and door readings.
 */
package com.dalnovex.visitme.android.checkinterminal.services.sensorboard;

public class SensorBoardCommand {

	public static final String TEMPERATURE_VALUE = "AE 04 03 0A";
	public static final String DOOR_SNESOR = "AE 04 04 0A";
	
	
}
