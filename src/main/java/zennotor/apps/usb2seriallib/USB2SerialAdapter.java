package zennotor.apps.usb2seriallib;

import zennotor.apps.usb2seriallib.SlickUSB2Serial.BaudRate;
import zennotor.apps.usb2seriallib.SlickUSB2Serial.DataBits;
import zennotor.apps.usb2seriallib.SlickUSB2Serial.ParityOption;
import zennotor.apps.usb2seriallib.SlickUSB2Serial.StopBits;

/******************************************************************************
* This is the communication interface class for the library.  It provides all
* method calls necessary to send and receive data from the serial adapter that
* it was initiated for.
*
/*****************************************************************************/
public final class USB2SerialAdapter
{

	/**
	 * Captured once at construction, and it is the id passed to onDataReceived.
	 */
	private int mDeviceId; //device id of the device
	
	//link to the device object for sending data later
	private CustomUsbDevice mDevice;
	
	//external class using this interface
	private DataListener mListener;

	/**************************************************************************
	* Constructs the class and sets the member variables
	*
	/*************************************************************************/
	USB2SerialAdapter(CustomUsbDevice device)
	{
		//store this device for later reference
		mDevice = device;
		// The device's mDevice must already be set; Prolific.connect sets it before building this
		// object.
		mDeviceId = device.mDevice.getDeviceId();
	}
	
	/**************************************************************************
	* Called from the adapter reader to notify the external endpoint
	*
	* @param data - data that was received from the bound adapter
	/*************************************************************************/
	final void receivedData(byte[] data)
	{
		// When DEBUG is set, every received buffer is formatted as hex and written to stderr
		// before delivery.
		if(SlickUSB2Serial.DEBUG)
		{
			//create a string to return
			String dataString = SlickUSB2Serial.convertByte2String(data);
			
			System.err.println("length: " + data.length + 
					" receivedData: " + dataString);
		}
		
		//if there is a listener object then send it the data
		if(mListener != null)
			mListener.onDataReceived(mDeviceId, data);
	}
	
	/**************************************************************************
	* Used by the client to set the data listener class to use for the transport
	* of data back to them.
	*
	* @param listener - the DataListener object to reference
	/*************************************************************************/
	public final void setDataListener(DataListener listener)
	{
		// May be changed or cleared at any time. Data received while it is null is dropped.
		mListener = listener;
	}
	
	/**************************************************************************
	* Used by the client to send data to the adapter, the adapter
	* will receive the data bytes and send them over usb
	*
	* @param data - byte array of data to send to the adapter
	/*************************************************************************/
	public final void sendData(byte[] data)
	{
		// The array is passed through as is. Prolific wraps it without copying and sends it
		// asynchronously, so the caller should not reuse it right away.
		mDevice.sendData(data);
	}
	
	/**************************************************************************
	* Used by the client to send a serial break to the connected adapter.
	* 
	* @param duration - how long to hold the break in milliseconds
	/*************************************************************************/
	public final void sendBreak(int duration)
	{
		mDevice.sendBreak(duration);
	}
	
	/**************************************************************************
	* Used to return the internal id of this adapter for syncing with the
	* caller.
	*
	/*************************************************************************/
	public final int getDeviceId()
	{
		// The UsbDevice id read at construction, kept even after the adapter is unplugged.
		return mDeviceId;
	}
	
	/**************************************************************************
	* Used to return the vendor id of the currently connected device.
	*
	/*************************************************************************/
	public final int getVendorId()
	{
		return mDevice.getVendorId();
	}
	
	/**************************************************************************
	* Used to return the product id of the currently connected device.
	*
	/*************************************************************************/
	public final int getProductId()
	{
		return mDevice.getProductId();
	}
	
	/**************************************************************************
	* Used to return the baud rate that the adapter is set to.
	*
	/*************************************************************************/
	public final BaudRate getBaudRate()
	{
		return mDevice.getBaudRate();
	}
	
	/**************************************************************************
	* Used to return the data bit setting that the adapter is set to.
	*
	/*************************************************************************/
	public final DataBits getDataBit()
	{
		return mDevice.getDataBit();
	}
	
	/**************************************************************************
	* Used to return the currently set parity option.
	*
	/*************************************************************************/
	public final ParityOption getParityOption()
	{
		return mDevice.getParityOption();
	}
	
	/**************************************************************************
	* Used to return the currently set stop bit setting.
	*
	/*************************************************************************/
	public final StopBits getStopBit()
	{
		return mDevice.getStopBit();
	}
	
	/**************************************************************************
	* Used by the client to change the communication settings of the adapter.
	*
	/*************************************************************************/
	public void setCommSettings(BaudRate baudRate, DataBits dataBit,
			                    ParityOption parityOption, StopBits stopBits)
	{
		// force is always false from here, so unchanged settings are not sent again.
		mDevice.setCommSettings(baudRate, dataBit, parityOption, stopBits, false);
		
	}
	
	/**************************************************************************
	* This is the data listener interface to be implemented by the user.
	*
	/*************************************************************************/
	public interface DataListener
	{
		/**********************************************************************
		* Called when there is data received from the bound adapter.
		*
		* @param deviceId - the id of the adapter the data came from
		* @param data - the data received
		/*********************************************************************/
		void onDataReceived(int deviceId, byte[] data);
	}
}
