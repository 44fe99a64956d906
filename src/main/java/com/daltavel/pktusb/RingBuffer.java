/*
 * Queue of int arrays, capped at maxSize, whose methods lock on the instance. Write adds the
 * newest row at the front and drops the oldest when over the cap. Read removes and returns the
 * oldest row, optionally keeping only positive values.
 */
package com.daltavel.pktusb;

import java.util.ArrayList;
import java.util.List;

class RingBuffer {
	private List<int[]> buffer;
	private int maxSize;
	private boolean working = false;

	public RingBuffer() {
		maxSize = 1024;
		Clear();
	}

	public RingBuffer(int _size) {
		maxSize = _size;
		Clear();
	}

	public void Write(int[] data) {
		synchronized (this) {
			// Newest at index 0, oldest at the end. With maxSize 2 and writes A, B, C, A is
			// dropped and the list holds C then B.
			buffer.add(0, data);
			if (buffer.size() > maxSize) {
				buffer.remove(buffer.size() - 1);
			}
		}
	}

	/**
	 * Returns null when empty. With All false, the row {5,0,-1,7} comes back as {5,7}.
	 */
	public int[] Read(boolean All) {
		synchronized (this) {
			if (buffer.size() > 0) {
				int[] row = buffer.get(buffer.size() - 1);
				List<Integer> data = new ArrayList<Integer>();
				for (int i = 0; i < row.length; i++) {
					if (All) data.add(row[i]);
					else if (row[i] > 0) data.add(row[i]);
				}
				int[] _data = new int[data.size()];
				for (int i = 0; i < data.size(); i++) {
					_data[i] = data.get(i);
				}
				buffer.remove(buffer.size() - 1);
				return _data;
			}
		}
		return null;
	}

	public void Clear() {
		synchronized (this) {
			buffer = new ArrayList<int[]>();
		}
	}

	public int Size() {
		synchronized (this) {
			return buffer.size();
		}
	}

	public int MaxSize() {
		return maxSize;
	}
}
