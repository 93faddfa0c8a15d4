/*
 * Receives the device's image stream over UDP on a background thread: it binds a local port, reads
 * datagrams with a 500 ms timeout, hands each to PacketUtilities.setPacket and posts every
 * completed JPEG to the app handler. Status codes go to the handler given to the constructor;
 * frames and image failures go to the one set with setAppHandler. Two failed receives without a
 * non-empty datagram between them end the loop, reported as a data timeout before any datagram and
 * as an image failure after. setRunning(true) must come before start, since Connect and the loop
 * exit at once while bRunning is false.
 */
package com.normelor.receive;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class NormeLorListenDataThread extends Thread
{
	Handler mHandler;
	Handler mAppHandler;
	String DeviceIP;
	
	/**
	 * Local port bound by Connect; not final, so it can be changed before run.
	 */
	public int SOURCE_UDP_PORT = 50005;
	public final int TARGET_UDP_PORT = 30864;
	
	public final int UDP_MODE_SEND = 128;
	public final int UDP_MODE_ACK = 129;
	public final int UDP_MODE_IMAGE = 64;
	public final int UDP_MODE_MESSAGE = 65;	
	public final int UDP_MODE_RESPONE = 66;
	public boolean bRunning = false;
	DatagramSocket datagramSocket;
	DatagramPacket send_packet;
	DatagramPacket packet;
	long now;
	long start;
	int packetSize;
	
	String strResult = null;
		
    public int mDeviceCount = 0;
    int i=0;
    
    byte[] mSendbuffer = new byte[17];
    int mSendLen = 17;
    int mErrorCode = 0;
    int mSendErrorCode = 0;
    
    boolean mbSending = false;
    
    /**
     * Set by the first datagram, empty or not; it picks which failure code is posted.
     */
    boolean mbGetFirstPacket = false;
    
    int ImageCount = 0;
       
    int packetIndex = 0;
    
    int tmp_packetIndex = 0;
    
    boolean fail_tag = false;
    
    byte[] mPayloadData = new byte[1024*512];
    
    int mPayloadOffset = 0;
    
    int mJpegHdeaderLength = 589;
    
    int mLastWidth = 0;
    int mLastHeight = 0;
    int mLastQP = 0;
    
    /**
     * Failed receives since the last non-empty datagram.
     */
    int miErrorCount = 0;
    
    boolean bmServiceFindDevice = false;
    
	int packet_index=0;
	
	public static long FPS_MAX_INTERVAL = 1000*1000*1000;	
	long PostFirstImageTime=0;
	long StartListenTime=0;		
    
	/**
	 * h must be non-null; PostMessage uses it without a check.
	 */
	NormeLorListenDataThread(Handler h)
	{
		mHandler = h;		
	}
	
	public void setAppHandler(Handler h)
	{
		mAppHandler = h;
	}
	
	public void PostMessage(int iErrorCode)
	{
		Log.d("Message","Listen Data:" + iErrorCode);
		
		Message msg = mHandler.obtainMessage(iErrorCode);
		mHandler.sendMessage(msg);
	}
	public void PostMessageToAPP(int iErrorCode)
	{
		if(mAppHandler != null)
		{
			Log.d("Message","Listen Data:" + iErrorCode);
			Message msg = mAppHandler.obtainMessage(iErrorCode);
			mAppHandler.sendMessage(msg);
		}
	}
	/**
	 * Frames arriving before setAppHandler are dropped with only a log line.
	 */
	public void PostImageToAPP(byte[] jepgbuffer)
	{
		if(mAppHandler == null)
		{
			Log.d("Message","Listen Data: Waiting ...");
		}
		else
		{						
			Message msg = mAppHandler.obtainMessage(NormeLorMSG.MSG_GET_IMAGE_BUFFER);
			Bundle b = new Bundle();
			b.putByteArray("JEPGBuffer", jepgbuffer);
			msg.setData(b);
			mAppHandler.sendMessage(msg);			
		}
	}
	public void setRunning(boolean bRun)
	{
		bRunning = bRun;
	}
	
	/**
	 * Up to three bind attempts 50 ms apart, stopping early once bRunning is false;
	 * MSG_CONNECT_INIT is posted first and MSG_CONNECT_FAIL when none succeeds.
	 */
	public boolean Connect()
	{
		boolean bConnected = false;
				
		mErrorCode = NormeLorMSG.MSG_CONNECT_INIT;
		PostMessage(mErrorCode);
		for(int i=0;i<3 ;i++)
		{
			if(bRunning == false)
				break;
			try
			{
				datagramSocket = new DatagramSocket(SOURCE_UDP_PORT);
				// The timeout makes receive throw SocketTimeoutException, an IOException, so
				// silence counts as a failure.
				datagramSocket.setSoTimeout(500);
				bConnected = true;
				break;
			}
			catch (SocketException e1)
			{
				e1.printStackTrace();			
				
				try 
		    	{
		    		sleep(50);
		    	} 
		        catch (InterruptedException e) 
		        {
		           e.printStackTrace();
		        }
				
				continue;
			}
		}
		
		if(bConnected == false)		
		{			
			PostMessage(NormeLorMSG.MSG_CONNECT_FAIL);
		}

        Log.d("SendHB", "===================== NormeLorListenDataThread Connect is AAAAAAAAAAAAAAA :" + bConnected);
        if(bConnected == false)
        {
            Log.d("SendHB", "Connection is fail fail fail fail fail!! AAAAAAAAAAAAAAA");
        }
		return bConnected;
	}
	
	public void run()
	{	    	
	    // Reused for every datagram and overwritten by the next receive; DatagramSocket cuts
	    // longer datagrams to 2048 bytes.
	    byte data[] = new byte[2048];
	    	    	                        
	    new PacketUtilities();	    
	    	    	           
		mPayloadOffset = 0;
		ImageCount = 0;
		mbGetFirstPacket = false;
		if(Connect() == true)
		{	
			while(bRunning == true)
			{			
				packet = new DatagramPacket(data, data.length);
				
				if(packet != null)
				{
					try
					{
						datagramSocket.receive(packet);							
						// An empty datagram counts as a failure in the same way as a thrown
						// timeout.
						if(packet.getLength() > 0)
						{													
							miErrorCount = 0;
						}
						else if(packet.getLength() == 0)//get data Timeout
						{							
							Log.d("Time","Get Dat Timout!");
							miErrorCount++;
							
							if(miErrorCount >= 2)
							{
								if(bRunning == true)
								{
									if(mbGetFirstPacket == true)
									{
										PostMessageToAPP(NormeLorMSG.MSG_GET_IMAGE_FAIL);
										PostMessage(NormeLorMSG.MSG_GET_IMAGE_FAIL);
									}
									else
									{
										PostMessage(NormeLorMSG.MSG_GET_DATA_TIMEOUT);
									}
									bRunning = false;
									break;
								}
							}
						}
						
						if(mbGetFirstPacket == false)
						{
							// The sender of the first datagram is kept; InetAddress.toString puts
							// a slash before the numeric address.
							DeviceIP = packet.getAddress().toString();								
							mbGetFirstPacket = true;
						}						
					}		
					catch (IOException e)
					{
						e.printStackTrace();
						miErrorCount++;
						if(miErrorCount >= 2)
						{										
							if(bRunning == true)
							{
								if(mbGetFirstPacket == true)
								{
									PostMessage(NormeLorMSG.MSG_GET_IMAGE_FAIL);										
									PostMessageToAPP(NormeLorMSG.MSG_GET_IMAGE_FAIL);									
								}
								else							
									PostMessage(NormeLorMSG.MSG_GET_DATA_TIMEOUT);
								bRunning = false;
								break;
							}
						}
						// Skips assembly for the failed receive.
						continue;
					}
																
					if(packet != null)
					{
						// returns a complete JPEG once all its packets have arrived, otherwise null
						byte[] getPacketData = PacketUtilities.setPacket(packet.getData(), packet.getLength());
						if(getPacketData != null)
						{
							ImageCount ++;
							PostImageToAPP(getPacketData);
							
							// MSG_GET_FIRST_IMAGE is posted once per run, on the first completed
							// frame.
							if(ImageCount == 1)	                	
							{
								PostMessage(NormeLorMSG.MSG_GET_FIRST_IMAGE);
							}							
						}
					}										
					packet = null;
				}
			}
			// Closing the socket frees the port for the next thread that binds it.
			if(datagramSocket != null)
			{
				datagramSocket.close();					
			}			
		}
		else
			bRunning = false;
		
	}
}
