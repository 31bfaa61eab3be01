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
import java.util.Arrays;

import zennotor.apps.usb2seriallib.SlickUSB2Serial.BaudRate;
import zennotor.apps.usb2seriallib.SlickUSB2Serial.DataBits;
import zennotor.apps.usb2seriallib.SlickUSB2Serial.ParityOption;
import zennotor.apps.usb2seriallib.SlickUSB2Serial.StopBits;

final class Prolific extends CustomUsbDevice
{

	private static final String TAG = "Prolific"; //debug log tag

	/**
	 * Seven bytes in the order the code fills them: 0-3 baud bytes, 4 stop bits, 5 parity, 6 data
	 * bits. Holds the last block read from or written to the adapter, and setCommSettings compares
	 * against it.
	 */
	private byte[] mCurrentSettings = new byte[7]; //current adapter settings


	/**************************************************************************
	* Default Constructor
	*
	/*************************************************************************/
	Prolific(AdapterConnectionListener listener, UsbManager manager, int pollInterval)
	{
		super(listener, manager, pollInterval);
	}

	/**************************************************************************
	* Initialize the adapter for I/O
	*
	/*************************************************************************/
	@Override
	protected void init()
	{
		// Base setup runs first. The current block is read before the stored settings are applied,
		// so setCommSettings can skip the write when the adapter already matches.
		super.init();
		
		//send some commands to init the Prolific adapter
		mDeviceConnection.controlTransfer(0x40, 0x01, 0x0404, 0, null, 0, 100);
		mDeviceConnection.controlTransfer(0x40, 0x01, 0x0404, 1, null, 0, 100);
		mDeviceConnection.controlTransfer(0x40, 0x01, 0, 1, null, 0, 100);
		mDeviceConnection.controlTransfer(0x40, 0x01, 1, 0, null, 0, 100);
		mDeviceConnection.controlTransfer(0x40, 0x01, 2, 0x44, null, 0, 100);

		//check and save the current settings from the adapter
		readCommSettings();
		
		//apply the stored settings to the adapter
		setCommSettings(mBaudRate, mDataBit, mParityOption, mStopBit, false);
	}
	
	/**************************************************************************
	* Returns the correct baud rate byte array for the currently set baud rate
	*
	/*************************************************************************/
	private byte[] getBaudBytes(BaudRate baud)
	{
		// Every current BaudRate constant has a case, so default is reached only by a constant
		// added without one. A null baud throws NullPointerException at the switch.
		switch(baud)
		{
			case BAUD_300:
			{
				// Each case returns a new array, so callers may change it. Its four bytes are
				// copied into data[0..3] in this order.
				byte[] baudBytes = {(byte)0x2C, (byte)0x01, (byte)0x00, (byte)0x00};
				return baudBytes;
			}
			case BAUD_600:
			{
				byte[] baudBytes = {(byte)0x58, (byte)0x02, (byte)0x00, (byte)0x00};
				return baudBytes;
			}
			case BAUD_1200:
			{
				byte[] baudBytes = {(byte)0xB0, (byte)0x04, (byte)0x00, (byte)0x00};
				return baudBytes;
			}
			case BAUD_2400:
			{
				byte[] baudBytes = {(byte)0x60, (byte)0x09, (byte)0x00, (byte)0x00};
				return baudBytes;
			}
			case BAUD_4800:
			{
				byte[] baudBytes = {(byte)0xC0, (byte)0x12, (byte)0x00, (byte)0x00};
				return baudBytes;
			}
			case BAUD_9600:
			{
				byte[] baudBytes = {(byte)0x80, (byte)0x25, (byte)0x00, (byte)0x00};
				return baudBytes;
			}
			case BAUD_14400:
			{
				byte[] baudBytes = {(byte)0x40, (byte)0x38, (byte)0x00, (byte)0x00};
				return baudBytes;
			}
			case BAUD_19200:
			{
				byte[] baudBytes = {(byte)0x00, (byte)0x4B, (byte)0x00, (byte)0x00};
				return baudBytes;
			}
			case BAUD_38400:
			{
				byte[] baudBytes = {(byte)0x00, (byte)0x96, (byte)0x00, (byte)0x00};
				return baudBytes;
			}
			case BAUD_57600:
			{
				byte[] baudBytes = {(byte)0x00, (byte)0xE1, (byte)0x00, (byte)0x00};
				return baudBytes;
			}
			case BAUD_115200:
			{
				byte[] baudBytes = {(byte)0x00, (byte)0xC2, (byte)0x01, (byte)0x00};
				return baudBytes;
			}
			case BAUD_230400:
			{
				byte[] baudBytes = {(byte)0x68, (byte)0x04, (byte)0x00, (byte)0x80};
				return baudBytes;
			}
			case BAUD_460800:
			{
				byte[] baudBytes = {(byte)0xD0, (byte)0x02, (byte)0x00, (byte)0x80};
				return baudBytes;
			}
			default:
			{//default to 9600 baud
				byte[] baudBytes = {(byte)0x80, (byte)0x25, (byte)0x00, (byte)0x00};
				return baudBytes;
			}
		}
	}
	
	/**************************************************************************
	* Returns the correct data bit byte for the currently set data bits
	*
	/*************************************************************************/
	private byte getDataBitByte(DataBits bits)
	{
		// Anything other than DATA_8_BIT, null included, takes the else branch.
		if(bits == DataBits.DATA_8_BIT)
			return (byte)0x08;
		else//defaults to 7 data bits
			return (byte)0x07;
	}
	
	/**************************************************************************
	* Returns the correct parity byte for the currently set parity option
	*
	/*************************************************************************/
	private byte getParityByte(ParityOption parity)
	{
		// PARITY_EVEN and null both take the last branch.
		if(parity == ParityOption.PARITY_NONE)
			return (byte)0x00;
		else if(parity == ParityOption.PARITY_ODD)
			return (byte)0x01;
		else//defaults to even parity
			return (byte)0x02;
	}
	
	/**************************************************************************
	* Returns the correct stop bit byte for the currently set stop bit
	*
	/*************************************************************************/
	private byte getStopBitByte(StopBits stop)
	{
		// STOP_2_BIT and null both take the last branch.
		if(stop == StopBits.STOP_1_BIT)
			return (byte)0x00;
		else//defaults to 2 stop bits
			return (byte)0x02;
	}
	
	/**************************************************************************
	* Initialize and bind all communication for this adapter.
	*
	/*************************************************************************/
	@Override
	boolean connect(UsbDevice device)
	{
		UsbDeviceConnection connection = null;
		UsbInterface intf = null;

		//get the number of interfaces on this device as a sanity check
		int count = device.getInterfaceCount();
		// Checked before any open connection is closed, so a device with no interfaces leaves the
		// current binding in place.
		if(count == 0)
		{
			//notify the listener that we did not find any interfaces
			mListener.onAdapterConnectionError(AdapterConnectionListener.ERROR_INTERFACE, "No Usb Interfaces Found!");
			return false;
		}

		// Any earlier binding of this object is released and closed before the search, after its
		// reader is stopped and waited for. A search that fails after this point leaves the object
		// without its old binding.
		if(mDeviceConnection != null)
		{
			disconnectAndWait();

			if(mInterface != null)
			{
				mDeviceConnection.releaseInterface(mInterface);
				mInterface = null;
			}

			mDeviceConnection.close();

			mDevice = null;
			mDeviceConnection = null;
		}

		//loop through the interfaces for this device an open it to
		//check for the one that has the right endpoints
		for (int i = 0; i < count; i++)
		{
			intf = device.getInterface(i);
			// A fresh connection is opened for each interface tried and closed again if that
			// interface cannot be used.
			connection = mManager.openDevice(device);

			if(connection != null)
			{
				Log.d(TAG, "open succeeded");
				// With force set to true, the claim may detach a kernel driver already bound to
				// the interface.
				if(connection.claimInterface(intf, true))
				{
					// These must be set before init() and before USB2SerialAdapter is built,
					// because both read them.
					mDevice = device;
					mDeviceConnection = connection;
					mInterface = intf;

					//connection succeeded, look for our required endpoints
					mEndpointIn = null;
					mEndpointOut = null;

					// If an interface lists several bulk endpoints in one direction, the last one
					// listed is kept.
					int N = mInterface.getEndpointCount();
					for(int j = 0; j < N; j++)
					{
						UsbEndpoint endp = mInterface.getEndpoint(j);
						if(endp.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK)
						{
							if(endp.getDirection() == UsbConstants.USB_DIR_IN)
								mEndpointIn = endp;
							else if(endp.getDirection() == UsbConstants.USB_DIR_OUT)
								mEndpointOut = endp;
						}
					}

					// Both bulk directions are required; an interface with only one is closed and
					// the next is tried.
					if((mEndpointIn != null) && (mEndpointOut != null))
					{
						//init the adapter for its connection settings
						init();

						//make a new instance of the interface listener to return to the user
						mAdapter = new USB2SerialAdapter(this);

						//notify the listener that we have bound to an adapter
						if(mListener != null)
							mListener.onAdapterConnected(mAdapter);

						//return with success
						return true;
					}
					else
						connection.close();
				}
				else
				{
					Log.d(TAG, "claim interface failed");
					connection.close();
				}
			}
		}

		//if we fall through to this point then the bind failed
		mListener.onAdapterConnectionError(AdapterConnectionListener.ERROR_ENDPOINTS, "Could not find all necessary endpoints!");
		return false;
	}

	/**************************************************************************
	* Send data to the adapter
	*
	/*************************************************************************/
	@Override
	protected void sendData(byte[] data)
	{
		//get a new byte buffer for the data to send
		mSendBuffer = ByteBuffer.wrap(data);

		//set up the usb request to send the data
		UsbRequest request = new UsbRequest();
		request.initialize(mDeviceConnection, mEndpointOut);
		request.setClientData("Send Request");
		// ByteBuffer.wrap shares the caller's array without copying it, and queue returns before
		// the transfer ends. The array should not change until it has been sent.
		request.queue(mSendBuffer, mSendBuffer.capacity());
	}

	/**************************************************************************
	* Notify the adapter interface about the received data
	*
	/*************************************************************************/
	@Override
	void receivedData(byte[] data)
	{
		mAdapter.receivedData(data);
	}
	
	/**************************************************************************
	* Read the current settings for this Prolific adapter
	*
	/*************************************************************************/
	void readCommSettings()
	{
		//set up to read the current state of the adapters settings
		byte[] data = new byte[7];
		// If the transfer fills nothing, the array stays all zero. Byte 6 from getDataBitByte is
		// always 7 or 8, so the next comparison never matches and a full write follows.
		mDeviceConnection.controlTransfer(0xA1, 0x21, 0, 0, data, data.length, 100);
		
		mCurrentSettings = data;
	}
	
	/**************************************************************************
	* Set the communication settings for the Prolific adapter
	*
	/*************************************************************************/
	@Override
	void setCommSettings(BaudRate baud, DataBits bits, ParityOption parity,
			StopBits stop, boolean force)
	{
		//set the new settings for the adapter
		byte[] data = new byte[7];
		byte[] baudBytes = getBaudBytes(baud); //get the baud rate bytes

		//set the baud rate bytes
		data[0] = baudBytes[0];
		data[1] = baudBytes[1];
		data[2] = baudBytes[2];
		data[3] = baudBytes[3];
		data[4] = getStopBitByte(stop);
		data[5] = getParityByte(parity);
		data[6] = getDataBitByte(bits);
		
		// On this early return, mPauseRead and the stored members are left untouched.
		if(Arrays.equals(data, mCurrentSettings))
		{//new settings are equal to current settings, no need to change anything
			Log.d(TAG, "Settings are the same, no need to change");
			return;
		}
		
		//pause the read thread while we change settings
		mPauseRead = true;
		
		//wait for the read thread to fall asleep
		try
		{
			// The pause lasts one poll interval, so a larger interval slows every settings change.
			// An interrupt is only logged and the change goes ahead.
			Thread.sleep(mPollInterval);
		}
		catch(InterruptedException e)
		{
			e.printStackTrace();
		}
		
		//send the baud rate, but leave the old parity, stop, and data bit bytes
		data[4] = mCurrentSettings[4];
		data[5] = mCurrentSettings[5];
		data[6] = mCurrentSettings[6];
		
		mDeviceConnection.controlTransfer(0x21, 0x20, 0, 0, data, data.length, 100);
		
		//set the control line state
		mDeviceConnection.controlTransfer(0x21, 0x22, 0x03, 0, null, 0, 100);
		mDeviceConnection.controlTransfer(0x21, 0x22, 0x03, 0, null, 0, 100);
		
		//send the parity, stop, and data bits along with the new baud settings
		data[4] = getStopBitByte(stop);
		data[5] = getParityByte(parity);
		data[6] = getDataBitByte(bits);
		
		// The second write sends the full new block; data now holds the final settings.
		mDeviceConnection.controlTransfer(0x21, 0x20, 0, 0, data, data.length, 100);
		
		//vendor write request to finish the change
		mDeviceConnection.controlTransfer(0x40, 0x01, 0x00, 0x00, null, 0, 100);
		
		//set new members from the selected comm params
		mBaudRate = baud;
		// The members change only on this path, after both writes.
		mDataBit = bits;
		mParityOption = parity;
		mStopBit = stop;
		// Stores the block just sent, so the next call compares against what the adapter was last
		// given.
		mCurrentSettings = data;
		
		//start the read thread again
		mPauseRead = false;
		
	}
	
	/**************************************************************************
	* Send a serial break, held for duration milliseconds
	*
	/*************************************************************************/
	@Override
	void sendBreak(int duration)
	{
		//pause the read thread while the break requests go out
		mPauseRead = true;
		try
		{
			Thread.sleep(100);
		}
		catch(InterruptedException e)
		{
			e.printStackTrace();
		}
		
		//CDC SEND_BREAK: 0xFFFF starts the break
		mDeviceConnection.controlTransfer(0x21, 0x23, 0xFFFF, 0, null, 0, 100);
		
		//hold the break
		try
		{
			Thread.sleep(duration);
		}
		catch(InterruptedException e)
		{
			e.printStackTrace();
		}
		
		//0 ends the break
		mDeviceConnection.controlTransfer(0x21, 0x23, 0, 0, null, 0, 100);
		
		//start the read thread again
		mPauseRead = false;
	}

}
