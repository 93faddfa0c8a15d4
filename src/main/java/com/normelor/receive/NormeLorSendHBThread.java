/*
 * Background thread that sends a fixed 12-byte UDP heartbeat to a named host on port 50025 about
 * every 100 ms until stopped. run first calls Connect to resolve the host and bind a local socket,
 * then loops, stamping a rolling index into the packet before each send. Failures are reported to
 * the caller's Handler as NormeLorMSG codes. setRunning(true) must be called before start(),
 * because both Connect and the send loop quit as soon as bRunning is false.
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

public class NormeLorSendHBThread extends Thread
{
	/**
	 * Bound to local port 50025 in Connect and closed only after the send loop ends.
	 */
	DatagramSocket datagramSocket;
	DatagramPacket packet;
	public final int SOURCE_UDP_PORT = 50025;
	public final int TARGET_UDP_PORT = 50025;
	public final int UDP_MODE_SEND = 0x80;
	public final int UDP_MODE_ACK = 0x81;
	public final int UDP_MODE_IMAGE = 0x40;
	public final int UDP_MODE_MESSAGE = 0x41;
	/**
	 * Polled once per loop pass, so a stop takes effect within about one 100 ms sleep.
	 */
	public boolean bRunning = false;	
	Handler mHandler =null; 
	String strResult = null;
	InetAddress mSenderAddress = null, mReceiverAddress = null;
	String mstrHostName = null;
	
	boolean mbBroadcast = false;
	
	int i = 0;
	// heartbeat packet; byte 2 carries the rolling packet index
	byte buffer[]={0x00,0x0f,0x00,0x00,0x0c,0x00,(byte)0x40,0x30,0x00,0x00,0x00,0x00};
	int mSendLen = 0;
	int mErrorCode = 0;
	int packet_index = 0;
	
	/**
	 * Counts consecutive send failures and is reset to 0 by any successful send.
	 */
	int miTryCount = 0;
	
	NormeLorSendHBThread(Handler handler,boolean bBroadcast, String strHostName)
	{      
	    mHandler = handler; 
	    mstrHostName = strHostName;
	    mbBroadcast = bBroadcast;
	    mSendLen=buffer.length;
	}

	public void PostMessage(int iErrorCode)
	{
		
		Log.d("Message", "SendHB" + " :" + iErrorCode);				
		// The error code becomes the message's what field, so the Handler must switch on
		// NormeLorMSG values.
		Message msg = mHandler.obtainMessage(iErrorCode);
		mHandler.sendMessage(msg);
	}
	public void setRunning(boolean b)
	{
		bRunning = b;
	}
	
	
		/**
		 * Makes up to three attempts, each resolving the host name and then binding the fixed
		 * local port with a 500 ms receive timeout. Any failure sleeps 50 ms before retrying.
		 * Returns false if every attempt fails or bRunning is already false.
		 */
		public boolean Connect()
	    {
		boolean bRet=false;
		for(int i =0 ;i<3;i++)
		 {			
		    if(bRunning == false)  break;   
			//connect  udp
			 try{
				 mReceiverAddress = InetAddress.getByName(mstrHostName);
				 
					try {		
						// Binding fails if port 50025 is still held, for example by a previous
						// sender whose socket was not closed, so that case goes to the retry path.
						datagramSocket = new DatagramSocket(SOURCE_UDP_PORT);
						datagramSocket.setSoTimeout(500);
						bRet = true;
						break;
						
					} catch (SocketException e) {
											
						e.printStackTrace();
						Log.d("SendHB", "Create DatagramSocket Fail ");
						try {				
							sleep(50);
							} catch (InterruptedException e1) 
							{
								e1.printStackTrace();
							}
					}
								 		 				
			 } catch (UnknownHostException e) 
			   			{	
					
		   				e.printStackTrace();
		   				try {				
		   					sleep(50);
		   					} catch (InterruptedException e1) 
		   					{
		   						e1.printStackTrace();
		   					}
			   			}		
		}	
		Log.d("SendHB", "===================== NormeLorSendHBThread Connect is CCCCCCCCC :" + bRet);
		if(!bRet)
		{
			Log.d("SendHB", "Connection is fail fail fail fail fail!! CCCCCCCCCCCCCC");
			
		}	    
		return bRet;
	   
	   }
	
		
	
	@Override
	public void run() {
				
		
		mErrorCode = 0 ;
		boolean bConnected = Connect();
		if(bConnected)
		{
			while(true)
			{	
				if(bRunning  == false)  break;
										
				buffer[2] = (byte)packet_index;					
				packet_index++;
				// Wraps the index so byte 2 cycles 0..255: after index 255 is sent, packet_index
				// reaches 256 and is reset to 0.
				if(packet_index == 256) packet_index = 0;
				
				if(mErrorCode == 0)
				{						
				 packet = new DatagramPacket(buffer ,mSendLen,mReceiverAddress,TARGET_UDP_PORT);	
				 if(packet != null)
				 {
					try
					{			
						datagramSocket.send(packet);						
						miTryCount = 0;							
					}
					catch (IOException e) 
					{
						e.printStackTrace();
						// Post-increment makes the test pass only when the old count is 21, so the
						// failure message is posted on the 22nd consecutive failed send and the
						// loop ends.
						if(miTryCount++ > 20)
						{
							PostMessage(NormeLorMSG.MSG_SEND_HEART_BIT_FAIL);
							Log.d("SendHB", "Post MSG_SEND_HEART_BIT_FAIL !! ");
							break;
						}
					}
				 }		 	
					
				}
					
				
				
				try {		
					// An interrupt is only logged, so it does not stop the thread; only
					// setRunning(false) or repeated send failures end the loop.
					sleep(100);
					} catch (InterruptedException e) 
					{
						e.printStackTrace();
					}
				
					
			}//while
			// Closing frees port 50025 so a new sender thread can bind it.
			if(datagramSocket != null) datagramSocket.close();
		}
		else
		{		
			PostMessage(NormeLorMSG.MSG_CONNECT_FAIL);
			
		}				
		
	}	
}
