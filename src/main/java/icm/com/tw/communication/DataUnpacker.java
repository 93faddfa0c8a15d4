/*
 * Decodes response frames laid out as a two-byte big-endian length, a flag byte at index 2, a
 * payload and a trailing checksum byte. unpackDatas picks a decoder by the flag, and each decoder
 * reads 4-byte big-endian floats into maps keyed by item ID. The i-th float goes to the i-th entry
 * of an item list, so that list must be filled first: initFreezeItems or initInfoItems for those
 * frames, and getLvItem for live values. The value maps are static and shared by every instance,
 * while the item lists belong to each instance.
 */
package icm.com.tw.communication;

import android.annotation.SuppressLint;
import android.util.Log;

import icm.com.tw.vcble.CommandFactory;
import icm.com.tw.vcble.MainActivity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class DataUnpacker {
	
	
	private final String CLASSNAME = "VC_BLE";
	
	
	/**
	 * getLvItem appends one map per item here on every call without clearing it, so repeated calls
	 * accumulate entries.
	 */
	List<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
	
	// VDI Communication
	private static HashMap<Integer, Integer> vdiFreezeDatas = new HashMap<Integer, Integer>();
	private ArrayList<Integer> vdiFreezeItems = new ArrayList<Integer>();
	
	private static HashMap<Integer, Float> vdiInfoDatas = new HashMap<Integer, Float>();
	private ArrayList<Integer> vdiInfoItems = new ArrayList<Integer>();
	
	private static HashMap<Integer, Integer> vdiDatas = new HashMap<Integer, Integer>();
	private ArrayList<HashMap<Integer, String>> vdiTextDatas = new ArrayList<HashMap<Integer,String>>();
	private ArrayList<Integer> vdiLvItems = new ArrayList<Integer>();

	public DataUnpacker() {
		
	}
	
	@SuppressLint("NewApi")
	public synchronized boolean unpackDatas(byte[] recvBytes, int length) {
		
		boolean bOK = false;
		
		// error
		if (length < 4) {
			return bOK; 
		}
		
		// Any other flag leaves bOK false; 0xFF only clears the init flag and decodes nothing.
		if (recvBytes[2] == (byte) 0x42) {
			bOK = unpackFreezeDatas(recvBytes, length);
		} else if (recvBytes[2] == (byte) 0x49) {
			bOK = unpackInfoDatas(recvBytes, length);
		} else if (recvBytes[2] == (byte) 0x6A) {
			bOK = unpackVdiDatas(recvBytes, length);
		} else if (recvBytes[2] == (byte) 0xFF) {
			MainActivity.isAlreadyInit = false;
			bOK = true;
		}
		
		return bOK;
	}
	
	public void initFreezeItems() {
		
		vdiFreezeItems.clear();
		
		// Only four IDs are listed, so a frame carrying a fifth float makes get(4) throw; the
		// catch then returns false, but the first four values are already stored.
		vdiFreezeItems.add(0x0C1C);
		vdiFreezeItems.add(0x0C1D);
		vdiFreezeItems.add(0x0C1E);
		vdiFreezeItems.add(0x0C1F);
		
		for (Integer key : vdiFreezeItems) {
			vdiFreezeDatas.put(key, 0);
		}
	}
	
	@SuppressLint("NewApi")
	public synchronized boolean unpackFreezeDatas(byte[] recvBytes, int length) {
		
		boolean bOK = false;
		
		// error
		if (length < 4) {
			return bOK; 
		}
		
		// check response flag
		if (recvBytes[2] != (byte) 0x42 && recvBytes[2] != (byte) 0xFF) {
			return bOK; 
		}
		
		try {
			
			if (!validChecksum(recvBytes, length)) {
				return bOK;
			}
			
			// init index
			int idx = 3;
			float val = 0.0f;
			
			// idx starts after the two length bytes and the flag and stops before the checksum;
			// for length 20, floats are read at 3, 7, 11 and 15, then idx reaches 19 and the loop
			// ends.
			for (int i = 0; idx < length - 1; i++) {
				val = ByteBuffer.wrap(Arrays.copyOfRange(recvBytes, idx, idx + 4)).order(ByteOrder.BIG_ENDIAN).getFloat();
				// The cast truncates toward zero, so 12.7f is stored as 12.
				vdiFreezeDatas.put(vdiFreezeItems.get(i), (int) val);
				idx += 4;
			}
			
			bOK = true;
			
		} catch (Exception e) { }
		
		return bOK;
	}
	
	public void initInfoItems() {
		
		vdiInfoItems.clear();
		
		vdiInfoItems.add(0x0F3C);
		vdiInfoItems.add(0x0F3D);
		vdiInfoItems.add(0x0F3E);

		for (Integer key : vdiInfoItems) {
			vdiInfoDatas.put(key, 0.0f);
		}
	}
	
	@SuppressLint("NewApi")
	public synchronized boolean unpackInfoDatas(byte[] recvBytes, int length) {
	
		boolean bOK = false;
		
		// error
		if (length < 4) {
			return bOK;
		}
		
		// check response flag
		if (recvBytes[2] != (byte) 0x49 && recvBytes[2] != (byte) 0xFF) {
			return bOK; 
		}
		
		try {
			
			if (!validChecksum(recvBytes, length)) {
				return bOK;
			}
			
			// init index
			int idx = 3;
			float val = 0.0f;

			for (int i = 0; idx < length - 1; i++) {
				val = ByteBuffer.wrap(Arrays.copyOfRange(recvBytes, idx, idx + 4)).order(ByteOrder.BIG_ENDIAN).getFloat();
				// Unlike the freeze values, these keep their fractional part.
				vdiInfoDatas.put(vdiInfoItems.get(i), val);
				idx += 4;
			}
			
			bOK = true;
			
		} catch (Exception e) { }
		
		return bOK;
	}
	
	/**
	 * Reads two-byte big-endian item IDs between the flag and the checksum without checking the
	 * flag or length header; for length 8, IDs come from bytes 3-4 and 5-6. Returns the ID count,
	 * or 0 when the checksum fails, after the list has already been cleared.
	 */
	public synchronized int getLvItem(byte[] recvBytes, int length) {
		vdiLvItems.clear();
		int dataLength = 0;

		if (!validChecksum(recvBytes, length)) {
			return dataLength;
		}
		
		int id = 0;
		
		for (int idx = 3; idx < length - 1; idx += 2) {
			HashMap<String, String> map = new HashMap<String, String>();
			id = (((recvBytes[idx] & 0xFF) << 8) + (recvBytes[idx+1] & 0xFF));
			vdiLvItems.add(id);
			map.put("item", id + "");
			data.add(map);
			vdiDatas.put(id, 0);
			dataLength++;
		}
		
		return dataLength;
	}
	
	@SuppressLint("NewApi")
	public synchronized boolean unpackVdiDatas(byte[] recvBytes, int length) {
		
		boolean bOK = false;
		
		// error
		if (length < 4) {
			return bOK;
		}
		
		// check response flag
		if (recvBytes[2] != (byte) 0x6A && recvBytes[2] != (byte) 0xFF) {
			return bOK; 
		}
		
		int idx = 3;
		// Subtracts the two length bytes, the flag and the checksum; for length 16 this gives 3
		// floats.
		int itemLength = (length - 4) / 4;
		int totalRecvLength = (((recvBytes[0] & 0xFF) << 8) + (recvBytes[1] & 0xFF));
		
		// The header counts the bytes after itself, so the whole frame must be exactly two bytes
		// longer.
		if ((totalRecvLength + 2) != length) {
			return bOK;
		}
		
		int val = 0;
		int id = 0;
		
		if (!validChecksum(recvBytes, length)) {
			return bOK;
		}
		
		// A frame of 00 02 6A 6C carries no values and only marks ignition off.
		if ((recvBytes[0] == 0 && recvBytes[1] == 2) && (recvBytes[2] == 0x6A && recvBytes[3] == 0x6C)) {
			
			// ignition off
			synchronized (MonitorStates.LOCKER) {
				MonitorStates.isIgOff = true;
			}

		} else { 
			
			// For 00 02 FF 01, itemLength is 0, so the loop below stores nothing.
			if ((recvBytes[0] == 0 && recvBytes[1] == 2) && (recvBytes[2] == (byte) 0xFF && recvBytes[3] == (byte) 0x1)) {
				MainActivity.isAlreadyInit = false;
			}

			for (int i = 0; i < itemLength; i++) {
				
				try {
					val = (int) ByteBuffer.wrap(Arrays.copyOfRange(recvBytes, idx, idx + 4)).order(ByteOrder.BIG_ENDIAN).getFloat();
					
					// More floats than listed items makes get throw and return false, keeping the
					// values already stored.
					id = vdiLvItems.get(i);
					
					vdiDatas.put(id, val);
					
					if (id == 4 && val == 0x00) {
						Log.d(CLASSNAME, "ID = " + id + " , val = " + val);
					}
				} catch (Exception e) {
					return bOK;
				}
				
				idx += 4;
			}
		}
		
		bOK = true;
	
		return bOK;
	}
	
	public boolean validChecksum(byte[] recvDatas, int realLength) {
		// The checksum covers every byte except the last one, which holds the expected value.
		byte calculatedChecksum = (byte) CommandFactory.computeChecksum(recvDatas, realLength - 1); 
		boolean bValue = false;

		try {
			if (calculatedChecksum == recvDatas[realLength - 1]) {
				bValue = true;
			}
		} catch (Exception e) { }

		return bValue;
	}
	
	/**
	 * Returns the shared static map itself, so callers see later updates from any instance.
	 */
	public HashMap<Integer, Float> getVdiInfoDatas() {
		return vdiInfoDatas;
	}
	
	public HashMap<Integer, Integer> getVdiFreezeDatas() {
		return vdiFreezeDatas;
	}
	
	public HashMap<Integer, Integer> getVdiLvDatas() {
		return vdiDatas;
	}
}
