/*
 * Sends one UDP command to the camera from port 50035 and reports the outcome to a handler. The
 * constructor copies the command, Connect resolves the host and binds the socket in up to three
 * tries, and run sends with retries, then posts MSG_WIFI_SET_CHANNEL_OK or
 * MSG_WIFI_SET_CHANNEL_FAIL. setRunning(true) must come before start; otherwise Connect returns
 * false at once and FAIL is posted. If the thread is stopped before a send succeeds, code 0 is
 * posted.
 */
package com.normelor.receive;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class NormeLorSetChannelThread extends Thread {

	public final int SOURCE_UDP_PORT = 50035;
	public final int TARGET_UDP_PORT = 50035;
	public final int UDP_MODE_SEND = 128;
	public final int UDP_MODE_ACK = 129;

	public boolean bRunning = false;

	Handler mHandler = null;

	String strResult = null;

	InetAddress mSenderAddress = null;
	InetAddress mReceiverAddress = null;

	String mstrHostName = null;

	/**
	 * Holds up to 17 bytes; a larger Len makes the constructor throw
	 * ArrayIndexOutOfBoundsException.
	 */
	byte[] buffer = new byte[17];

	boolean mbBroadcast = false;
	int i = 0;
	int mSendLen = 0;

	int mErrorCode = 0;
	int packet_index = 0;

	DatagramSocket datagramSocket;
	DatagramPacket packet;

	int miTryCount = 0;

	NormeLorSetChannelThread(Handler h, boolean isBroadcast, String strHostName,
			byte[] SendBuffer, int Len) {
		super();

		mHandler = h;
		mstrHostName = strHostName;
		mbBroadcast = isBroadcast;
		mSendLen = Len;

		for (i = 0; i < mSendLen; i++) {
			buffer[i] = SendBuffer[i];
		}
	}

	public void PostMessage(int iErrorCode) {
		Log.d("Message", "SetChannel :" + iErrorCode);
		Message msg = mHandler.obtainMessage(iErrorCode);
		mHandler.sendMessage(msg);
	}

	public void setRunning(boolean bRun) {
		bRunning = bRun;
	}

	public boolean Connect() {
		boolean bConnected = false;

		// Each failed try waits 50 ms; binding the fixed local port fails while another socket
		// holds 50035.
		for (int i = 0; i < 3; i++) {
			if (bRunning == false) {
				bConnected = false;
				break;
			}

			try {
				mReceiverAddress = InetAddress.getByName(mstrHostName);
			} catch (UnknownHostException e2) {
				e2.printStackTrace();
				try {
					sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}

			try {
				datagramSocket = new DatagramSocket(SOURCE_UDP_PORT);
				datagramSocket.setSoTimeout(500);
				bConnected = true;
				datagramSocket.setBroadcast(true);

				break;

			} catch (SocketException e1) {
				e1.printStackTrace();
				try {
					sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
		}

		return bConnected;
	}

	@Override
	public void run() {
		int iBtnChannelSetupCount = 0;

		mErrorCode = 0;

		if (Connect()) {
			while (bRunning) {
				// Each pass stamps byte 2 with a counter that wraps from 255 to 0.
				buffer[2] = (byte) packet_index;
				packet_index++;
				if (packet_index == 256) {
					packet_index = 0;
				}

				if (mErrorCode == 0) {
					packet = new DatagramPacket(buffer, mSendLen,
							mReceiverAddress, TARGET_UDP_PORT);
					if (packet != null) {
						try {
							Log.d("jdoe", "Set Channel : send packet"
									+ iBtnChannelSetupCount);
							// A send that does not throw counts as success; no acknowledgement is
							// awaited.
							datagramSocket.send(packet);
							mErrorCode = NormeLorMSG.MSG_WIFI_SET_CHANNEL_OK;
							break;
						} catch (IOException e) {
							e.printStackTrace();
							miTryCount++;
							// The seventh failed send, with 100 ms between tries, ends the loop
							// with FAIL.
							if (miTryCount > 6) {
								mErrorCode = NormeLorMSG.MSG_WIFI_SET_CHANNEL_FAIL;
								break;
							}
						}
					}

				}

				try {
					sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			Log.d("jdoe", "FragementDeviceSetup : PostErrorEmssage"
					+ mErrorCode);
			// Posted once after the loop ends, then the socket is closed so the port is free for
			// the next command.
			PostMessage(mErrorCode);

			/* close datagramSocket */
			if (datagramSocket != null) {
				datagramSocket.close();
			}
		} else {
			// A failed socket setup reports FAIL without entering the loop.
			PostMessage(NormeLorMSG.MSG_WIFI_SET_CHANNEL_FAIL);
		}
	}
}
