package com.daltavel.pktusb;

import java.util.ArrayList;
import java.util.List;

class MyTimer {
	private int time = 1000;
	public boolean Read = false;
	private Thread _Timer = null;
	public List<Integer> Data = new ArrayList<Integer>();
	
	public MyTimer(int _time) {
		time = _time;
	}
	
	public void StopTask() {
		if (_Timer != null) _Timer.interrupt();		
		Read = false; Data = new ArrayList<Integer>();
	}
	
	public void StartTask() {
		Read = true;
		_Timer = new Thread() {
		    @Override
		    public synchronized void start() {
		        super.start();
		    }
		    @Override
		    public void run() {
		    	for (int i = 0; i < time; i++) {
		    		// Each pass sleeps about 1 ms, so time is roughly milliseconds. The loop ends
		    		// early once Read is false or the thread is interrupted.
		    		if (_Timer == null || _Timer.isInterrupted() || !Read) return;
		    		try { Thread.sleep(1); } catch (InterruptedException e) { e.toString(); }
		    	}
		    	Read = false;
		    	Data = new ArrayList<Integer>();
				_Timer.interrupt();
		    }
		};
		_Timer.start();
	}
}
