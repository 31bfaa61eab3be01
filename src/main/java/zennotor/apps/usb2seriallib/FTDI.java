/*
 * Drives an FTDI-style USB serial chip on top of the shared reader thread and fields of
 * CustomUsbDevice. connect claims an interface with a bulk IN and a bulk OUT endpoint, then init
 * starts the reader, resets the chip and sends the line settings. Only after that is a
 * USB2SerialAdapter created and handed to the listener. The overridden read loop strips two status
 * bytes from each packet and passes the payload through receivedData to that adapter. Settings
 * changes and breaks raise mPauseRead so the reader idles while control transfers run, and every
 * method but connect assumes a live mDeviceConnection.
 */
package zennotor.apps.usb2seriallib;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import java.nio.ByteBuffer;

final class FTDI extends CustomUsbDevice
{	
	private static final String TAG = "FTDI";
	
	FTDI(AdapterConnectionListener listener, UsbManager manager, int poll)
	{
		super(listener, manager, poll);
	}
	
	@Override
	protected void init()
	{
		// The reader thread starts before the reset and settings transfers are sent.
		super.init();
		
		mDeviceConnection.controlTransfer(0x40, 0x00, 0, 0, null, 0, 100);	//SIO_RESET_REQUEST SIO_RESET_SIO
		mDeviceConnection.controlTransfer(0x40, 0x09, 16, 0, null, 0, 100);	//Set latency timer
		
		// force is true because the fields already hold the defaults, so without it nothing would
		// be sent.
		setCommSettings(mBaudRate, mDataBit, mParityOption, mStopBit, true);
	}
	
	private int getBaudValue(SlickUSB2Serial.BaudRate baudRate)
	{
		//FTDI baud rate divisor values
		switch(baudRate)
		{
			case BAUD_300:
				return 10000;
			case BAUD_600:
				return 5000;
			case BAUD_1200:
				return 2500;
			case BAUD_2400:
				return 1250;
			case BAUD_4800:
				return 625;
			case BAUD_9600:
				return 16696;
			case BAUD_14400:
				return 32976;
			case BAUD_19200:
				return 32924;	
			case BAUD_38400:
				return 49230;
			case BAUD_57600:
				return 52;
			case BAUD_115200:
				return 26;
			case BAUD_230400:
				return 13;
			case BAUD_460800:
				return 16390;
			// Any rate not listed falls back to the same divisor as BAUD_9600.
			default:
				return 16696;
		}
	}
	
	/**
	 * Any stop bit other than STOP_1_BIT is coded as 0x1000, any data bit other than 8 bits as 7,
	 * and any parity other than none or odd as 0x0200. For example, 7 data bits, odd parity and 2
	 * stop bits give 0x1107.
	 */
	private int getDataValue(SlickUSB2Serial.DataBits dataBit, SlickUSB2Serial.ParityOption parityOption, SlickUSB2Serial.StopBits stopBit )
	{
		//Low byte: data bits, bits 8-10: parity, bits 11-13: stop bits
		if (stopBit == SlickUSB2Serial.StopBits.STOP_1_BIT)
		{
			if (dataBit == SlickUSB2Serial.DataBits.DATA_8_BIT)
			{
				if (parityOption == SlickUSB2Serial.ParityOption.PARITY_NONE)
				{
					return 0x0008;
				}
				else if (parityOption == SlickUSB2Serial.ParityOption.PARITY_ODD)
				{
					return 0x0108;
				}
				else
				{
					return 0x0208;
				}
			}
			else
			{
				if (parityOption == SlickUSB2Serial.ParityOption.PARITY_NONE)
				{
					return 0x0007;
				}
				else if (parityOption == SlickUSB2Serial.ParityOption.PARITY_ODD)
				{
					return 0x0107;
				}
				else
				{
					return 0x0207;
				}
			}
		}
		else
		{
			if (dataBit == SlickUSB2Serial.DataBits.DATA_8_BIT)
			{
				if (parityOption == SlickUSB2Serial.ParityOption.PARITY_NONE)
				{
					return 0x1008;
				}
				else if (parityOption == SlickUSB2Serial.ParityOption.PARITY_ODD)
				{
					return 0x1108;
				}
				else
				{
					return 0x1208;
				}
			}
			else
			{
				if (parityOption == SlickUSB2Serial.ParityOption.PARITY_NONE)
				{
					return 0x1007;
				}
				else if (parityOption == SlickUSB2Serial.ParityOption.PARITY_ODD)
				{
					return 0x1107;
				}
				else
				{
					return 0x1207;
				}
			}
		}
	}

	@Override
	boolean connect(UsbDevice device)
	{
		int interfaceCount = device.getInterfaceCount();
        if (interfaceCount == 0)
        {
        	mListener.onAdapterConnectionError(AdapterConnectionListener.ERROR_INTERFACE, "No Usb Interfaces Found!");
            return false;
        }
        // Any earlier connection is released and closed before a new one is tried. Its reader is
        // stopped and waited for first, so it cannot go on reading beside the next one.
        if (mDeviceConnection != null)
        {
            disconnectAndWait();
            if (mInterface != null)
            {
                mDeviceConnection.releaseInterface(mInterface);
                mInterface = null;
            }
            mDeviceConnection.close();
            mDevice = null;
            mDeviceConnection = null;
        }
        // Each interface gets a freshly opened connection; the first one whose claim succeeds and
        // which has both bulk endpoints wins.
        for (int intfIndex = 0; intfIndex < interfaceCount; intfIndex++)
        {
            UsbInterface intf = device.getInterface(intfIndex);
            
            UsbDeviceConnection conn = mManager.openDevice(device);
            if (conn != null)
            {
            	Log.d(TAG, "open succeeded");
                // true forces the claim by detaching any kernel driver bound to the interface.
                if (conn.claimInterface(intf, true))
                {
                    mDevice = device;
                    mDeviceConnection = conn;
                    mInterface = intf;
                    mEndpointIn = null;
                    mEndpointOut = null;
                    
					// If an interface has several bulk endpoints in one direction, the last one
					// found is kept.
					final int N = mInterface.getEndpointCount();
					for(int i = 0; i < N; i++)
					{
						UsbEndpoint endp = mInterface.getEndpoint(i);
						
						if(endp.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK)
						{
							if(endp.getDirection() == UsbConstants.USB_DIR_IN)
							{
								mEndpointIn = endp;
							}
							else if(endp.getDirection() == UsbConstants.USB_DIR_OUT)
							{
								mEndpointOut = endp;
							}
						}
					}
					
					if (mEndpointIn != null && mEndpointOut != null)
					{
						//If all the connections a good, we are ready to go
						init();
	            	
						// The adapter is created after init, so data read before this point
						// reaches receivedData while mAdapter is still null and is dropped.
						mAdapter = new USB2SerialAdapter(this);
						
						if (mListener != null)
						{
							mListener.onAdapterConnected(mAdapter);
						}
	            	
						return true;
					}
					conn.close();
                }
                else
                {
                	Log.d(TAG, "claim interface failed");
                    conn.close();
                }
            }
        }
        mListener.onAdapterConnectionError(AdapterConnectionListener.ERROR_ENDPOINTS, "Could not find all necessary endpoints!");
        return false;
	}
	
	@Override
	protected void sendData(byte[] data)
	{
		// wrap shares the caller's array instead of copying it, and queue returns without waiting
		// for the transfer to finish.
		mSendBuffer = ByteBuffer.wrap(data);
		UsbRequest requestOut = new UsbRequest();
		
		requestOut.initialize(mDeviceConnection, mEndpointOut);
		requestOut.setClientData("Send Request");
		requestOut.queue(mSendBuffer, mSendBuffer.capacity());
	}
	
	@Override
	void setCommSettings(SlickUSB2Serial.BaudRate baudrate, SlickUSB2Serial.DataBits dataBit, SlickUSB2Serial.ParityOption parityOption, SlickUSB2Serial.StopBits stopBit, boolean force)
	{
		// Nothing is sent unless force is set or at least one setting differs from the stored
		// ones.
		if (force || (mBaudRate != baudrate) || (mDataBit != dataBit) || (mParityOption != parityOption) || (mStopBit != stopBit))
		{
			mPauseRead = true;
			//try not to mess with the receiving at the same time we send control data!
			try
			{
				// Sleeping one poll interval gives the reader time to reach its pause loop before
				// the control transfers start.
				Thread.sleep(mPollInterval);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			
			//set baudrate
			int value = getBaudValue(baudrate);
			mDeviceConnection.controlTransfer(0x40, 0x03, value, 0, null, 0, 100);
			
			//Modem control: RTS
			mDeviceConnection.controlTransfer(0x40, 0x01, 0x202, 0, null, 0, 100);
			
			//Modem control: DTR
			mDeviceConnection.controlTransfer(0x40, 0x01, 0x101, 0, null, 0, 100);
			
			//Set Data Characteristics
			value = getDataValue(dataBit, parityOption, stopBit);
			mDeviceConnection.controlTransfer(0x40, 0x04, value, 0, null, 0, 100);
			
			//Set Flowcontrol
			mDeviceConnection.controlTransfer(0x40, 0x02, 0, 0, null, 0, 100);
			
			//Event character
			mDeviceConnection.controlTransfer(0x40, 0x06, 0, 0, null, 0, 100);
			
			mDeviceConnection.controlTransfer(0x40, 0x06, 0, 0, null, 0, 100);
			
			// The stored settings change only after all transfers have been issued, and getters
			// return these values.
			mBaudRate = baudrate;
			mDataBit = dataBit;
			mParityOption = parityOption;
			mStopBit = stopBit;
			
			mPauseRead = false;
		}
	}
	
	@Override
	void sendBreak(int milliseconds)
	{
		mPauseRead = true;
		//try not to mess with the receiving at the same time we send control data!
		try
		{
			Thread.sleep(100);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}

		// The break bit is ORed onto the current line settings and then cleared with the same
		// value, so data bits, parity and stop bits stay as they were.
		int value = getDataValue(mDataBit, mParityOption, mStopBit);
		
		//Enable Break
		mDeviceConnection.controlTransfer(0x40, 0x04, value | 0x4000, 0, null, 0, 100);
		
		//sleep ...
		try
		{
			Thread.sleep(milliseconds);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		
		//Disable Break
		mDeviceConnection.controlTransfer(0x40, 0x04, value, 0, null, 0, 100);
				
		mPauseRead = false;
	}
	
	//Combines two bytes at the offset into an unsigned 16-bit value
	static int byte2int2(final byte[] convertByte, int byteOffset, boolean bigEndian)
	{
		int byte1 = 0;
		int byte2 = 0;
		int ret = 0;
		
		if(bigEndian)
		{
			if(convertByte[byteOffset] < 0)
			{
				byte1 = convertByte[byteOffset] + 256;
			}
			else
			{
				byte1 = convertByte[byteOffset];
			}
			
			if(convertByte[1 + byteOffset] < 0)
			{
				byte2 = convertByte[1 + byteOffset] + 256;
			}
			else
			{
				byte2 = convertByte[1 + byteOffset];
			}
			
			ret = byte1 * 256;
			ret += byte2;
		}
		else
		{
			if(convertByte[1 + byteOffset] < 0)
			{
				byte1 = convertByte[1 + byteOffset] + 256;
			}
			else
			{
				byte1 = convertByte[1 + byteOffset];
			}
			
			if(convertByte[byteOffset] < 0)
			{
				byte2 = convertByte[byteOffset] + 256;
			}
			else
			{
				byte2 = convertByte[byteOffset];
			}
			
			ret = byte1 * 256;
			ret += byte2;
		}
		
		return ret;
	}
	
	@Override
	void receivedData(byte[] data)
	{
		// Data that arrives before connect has created the adapter is discarded.
		if (mAdapter != null)
		{
			if (SlickUSB2Serial.DEBUG) System.err.println("FTDI data length: " + data.length + " received data: " + SlickUSB2Serial.convertByte2String(data));
			
			mAdapter.receivedData(data);
		}
	}
	
	@Override
	public void run()
	{
		// Replaces the base loop because the raw bulk data carries status bytes and this version
		// only sleeps when mPollInterval is positive.
		while (mKeepRunning)
		{
			try
			{
				int result = mDeviceConnection.bulkTransfer(mEndpointIn, mReceiveBuffer.array(), MAX_PAYLOAD, 1000);
				
				// A read may hold several packets, each starting with two status bytes. A read of
				// status alone is dropped.
				int packetSize = mEndpointIn.getMaxPacketSize();
				// The number of packets is result divided by packetSize, rounded up, and each
				// packet costs two bytes. With packetSize 64 and result 130 there are 3 packets,
				// so payloadSize is 124. A read of 2 bytes gives 0, and a failed read of -1 gives
				// (62 / 64) = 0 packets and -1, so neither is delivered.
				int payloadSize = result - 2 * ((result + packetSize - 1) / packetSize);
				if (payloadSize > 0)
				{
					//skip the two leading status bytes of each packet, they are not payload
					byte[] payload = new byte[payloadSize];
					for (int packet = 0, copied = 0; packet < result; packet += packetSize)
					{
						// The last packet may be short. In the 130-byte case it holds only its two
						// status bytes, so length is 0 and nothing is copied; the first two
						// packets give 62 bytes each.
						int length = Math.min(packetSize, result - packet) - 2;
						System.arraycopy(mReceiveBuffer.array(), packet + 2, payload, copied, length);
						copied += length;
					}
					receivedData(payload);
					
					if (mPollInterval > 0)
					{
						try 
						{
							Thread.sleep(mPollInterval);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
				}
				
				// The reader sits here while setCommSettings or sendBreak holds mPauseRead,
				// checking every 100 ms.
				while (mPauseRead)
				{
					try 
					{
						Thread.sleep(100);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
