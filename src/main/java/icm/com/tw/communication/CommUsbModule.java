package icm.com.tw.communication;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import icm.com.tw.util.BytesTool;
import icm.com.tw.util.Stopwatch;
import icm.com.tw.vcble.FT311UARTInterface;
import icm.com.tw.vcble.MainActivity;

/**
 * Wraps one FT311 UART link. The interface and response buffer are static, so all instances share
 * them and the most recently constructed interface is the one used.
 */
public class CommUsbModule {
	
	
	private final String CLASSNAME = "VC_BLE";
	private Stopwatch commTimer = new Stopwatch();
	
	private static FT311UARTInterface uartInterface = null;
	private static int targetCmdDefaultLength = 100;
	
	static byte[] readBuffer = new byte[256];
	int[] actualNumBytes = new int[1];
	
	/**
	 * Holds at most 100 bytes of one response. Both send methods fill it from index 0, so each
	 * call overwrites the previous response.
	 */
	private static byte[] tmpBuffer = new byte[targetCmdDefaultLength];
	private byte reqFlag = 0;
	private byte respFlag = 0;

	
	public CommUsbModule(Context context, SharedPreferences sharedPreferences, AlertDialog pipeEventAlertDialog) {
        // Replaces the shared interface for every instance.
        uartInterface = new FT311UARTInterface(context, sharedPreferences, pipeEventAlertDialog);
    }
	
	public boolean hasPermission() {
		if (uartInterface == null) {
			return false;
		} else {
			return uartInterface.hasUsbPermission();
		}
	}
	
	public void DestroyAccessory(boolean bConfiged) {
		if (uartInterface != null) {
			uartInterface.DestroyAccessory(bConfiged);
		}
	}
	
	public void ResumeAccessory() {
		if (uartInterface != null) {
			uartInterface.ResumeAccessory();
		}
	}
	
	public int getPipeErrorCount() {
		if (uartInterface == null) {
			return 0;
		} else {
			return uartInterface.getPipeErrorCount();
		}
	}

    /**
     * Sends a command and reads the response into the buffer
     * @param data - command bytes to write to the port
     * @param commOK - unused
     * @return expected response length (target length + 2),
     * 		0 when the response does not fit into the buffer
     */
	public synchronized int sendAndReadData(byte[] data, boolean commOK) {
		// With bufNum fixed at 1, the outer loop sends the command once.
		int bufNum = 1;
		int readCount = 0;
		long costTime = 0;
		int targetLength = targetCmdDefaultLength;
		boolean bReadCmdLength = false;
		
		try {
			for (int i = 0; i < bufNum; i++) {
				int j = 0;
				int totalActualReadLength = 0;
				costTime = 0;
				
				// reqFlag is taken from byte 2 only for commands of 3 or more bytes; shorter
				// commands leave the previous flag in place.
				if (data.length >= 3) {
					reqFlag = data[2];
				}
				
				// SendData returns 0 on a successful write; any other value ends the call without
				// reading.
				if (uartInterface.SendData(data.length, data) == 0) {	// write success
					
					Log.d(CLASSNAME, "i = " + i + ", Send Datas : " + data.length + " bytes , " + BytesTool.bytesToHex(data, data.length));
					
					// start Timer
					commTimer.reset();
					// Reading stops as soon as the app is paused, leaving any partial response in
					// tmpBuffer.
					while (!MainActivity.isAppPause) {
						
						// read data from ECU ...
						actualNumBytes[0] = 0;
						uartInterface.ReadData(readBuffer.length, readBuffer, actualNumBytes);

						// copy buf data to tmpBuffer[]        
						if (actualNumBytes[0] > 0) {
							
							// Copying past the 100-byte tmpBuffer throws, and that is turned into
							// a return of 0.
							try {
								for (j = 0; j < actualNumBytes[0]; j++) {
									tmpBuffer[readCount++] = readBuffer[j];
								}
							} catch (Exception e) {
								// response does not fit into the buffer
								return 0;
							}
							
							// The first two bytes are a big-endian length that excludes
							// themselves, so the frame is targetLength + 2 bytes; e.g. 0x00 0x0A
							// means 12 bytes in all. Byte 2 is the response flag.
							if (readCount >= 4 && !bReadCmdLength) {
								respFlag = tmpBuffer[2];
								targetLength = (((tmpBuffer[0] & 0xFF) << 8) + (tmpBuffer[1] & 0xFF));
								bReadCmdLength = true;
							}
							
							Log.d(CLASSNAME, "i = " + i + " , Recv Datas : " + actualNumBytes[0] + " bytes, " + BytesTool.bytesToHex(readBuffer, actualNumBytes[0]));
						}
						
						totalActualReadLength += actualNumBytes[0];

						// limit
						if (totalActualReadLength > 255) {
							break;
						}
						
						// Excute command success 
						if (totalActualReadLength >= (targetLength + 2)) {
							Log.d(CLASSNAME, "i = " + i + ", Total Recv Datas : " + totalActualReadLength + " bytes , " + BytesTool.bytesToHex(tmpBuffer, totalActualReadLength));
							if (totalActualReadLength > targetLength + 2) {
								Log.d(CLASSNAME, "OVER RECV LENGTH : " + totalActualReadLength);
							}
							if (totalActualReadLength > 0) {
								Log.d(CLASSNAME, "costTime : " + costTime + " ms");
								break;
							}
						}
						
						// Timeout
						costTime = commTimer.getElapsedTime().getElapsedRealtimeMillis();
						if (costTime > 100) {
							Log.d(CLASSNAME, "costTime : " + costTime + " ms");
							break;
						}
					}
					
				} else { // write failed
					break;
				}
			}	            

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Also returned on timeout, pause, write failure or a caught exception, so it does not
		// prove a full response arrived. If no header was read, it is 102.
		return (targetLength + 2);
	}
	           
	
	
	/**
     * Sends a command repeatedly and reads each response into the buffer
     * @param writeBuf - command bytes to write to the port
     * @param dumpNum - number of times to send the command
     * @return true when all loops finished without an exception
     */
	public boolean sendAndReadData(byte[] writeBuf, int dumpNum) {
		
		boolean bOK = false;
		
		try {
			
			// Init parameters
			int writeResult = 0;
			// A dumpNum of zero or less sends nothing, and the method returns true.
			int bufNum = dumpNum;
			int j = 0;
			int targetLength = targetCmdDefaultLength;
			int totalReadLength = 0;
			int currentReadLength = 0;
			boolean bReadCmdLength = false;
			
			for (int i = 0; i < bufNum; i++) {
				
				totalReadLength = 0;
				currentReadLength = 0;
				targetLength = targetCmdDefaultLength;
				bReadCmdLength = false;
	            // Each pass refills the same buffer, so only the last response remains in
	            // tmpBuffer afterwards.
	            writeResult = uartInterface.SendData(writeBuf.length, writeBuf);
				
	            // write
	            if (writeResult == 0) {	// write success

	            	// The loop ends when the full frame has arrived, the app pauses or, as in the
	            	// other sendAndReadData, 100 ms pass.
	            	commTimer.reset();
	            	do {
	            		
	            		// read data from ECU ...
	            		actualNumBytes[0] = 0;
	            		uartInterface.ReadData(readBuffer.length, readBuffer, actualNumBytes);

	            		// copy buf data to tmpBuffer[]        
		                if (actualNumBytes[0] > 0) {

		                	// Checked before copying, so a chunk that would overrun tmpBuffer
		                	// returns false instead of throwing.
		                	if (actualNumBytes[0] > readBuffer.length
		                			|| actualNumBytes[0] > tmpBuffer.length - currentReadLength) {
		                		// response does not fit into the buffer
		                		return false;
		                	}

		                	for (j = 0; j < actualNumBytes[0]; j++) {
		                		tmpBuffer[currentReadLength++] = readBuffer[j];
		                	}

		                	// Here the length is read after two bytes, and a frame longer than
		                	// tmpBuffer is rejected at once.
		                	if (currentReadLength >= 2 && !bReadCmdLength) {
		                		targetLength = (((tmpBuffer[0] & 0xFF) << 8) + (tmpBuffer[1] & 0xFF));
		                		bReadCmdLength = true;
		                		if (targetLength + 2 > tmpBuffer.length) {
		                			// response does not fit into the buffer
		                			return false;
		                		}
		                	}
		                	
		                	Log.d(CLASSNAME, "i = " + i + " , Recv Datas : " + BytesTool.bytesToHex(readBuffer, actualNumBytes[0]));
		                	System.out.println(CLASSNAME + "i = " + i + " , Recv Datas : " + BytesTool.bytesToHex(readBuffer, actualNumBytes[0]));
		                }
	            		
		                totalReadLength += actualNumBytes[0];

	            	} while (totalReadLength < (targetLength + 2) && !MainActivity.isAppPause
	            			&& commTimer.getElapsedTime().getElapsedRealtimeMillis() <= 100);
	            	
	            	Log.d(CLASSNAME, "i = " + i + ", Total Recv Datas : " + BytesTool.bytesToHex(tmpBuffer, totalReadLength));
	            } 
	        }

			bOK = true;
	            
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return bOK;
	}
	
	
	
	public byte[] getBuffer() {
		return tmpBuffer;
	}
	
	public byte getRequestFlag() {
		return reqFlag;
	}
	
	public byte getResponseFlag() {
		return respFlag;
	}
	
}
