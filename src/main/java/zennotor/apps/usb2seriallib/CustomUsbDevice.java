package zennotor.apps.usb2seriallib;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Base for chip-specific adapters. It holds the connection, interface and bulk endpoints. run() is
 * the read loop, which init() starts on its own thread. Subclasses find the endpoints in connect()
 * and turn raw reads into receivedData calls.
 */
abstract class CustomUsbDevice implements Runnable
{	
	private static final String TAG = "CustomUsbDevice";
	
	protected AdapterConnectionListener mListener;
	protected UsbManager mManager;
	protected UsbDevice mDevice;
	protected UsbDeviceConnection mDeviceConnection;
	protected UsbInterface mInterface;
	protected UsbEndpoint mEndpointOut;
	protected UsbEndpoint mEndpointIn;
	protected ByteBuffer mReceiveBuffer;
	protected ByteBuffer mSendBuffer;
	protected UsbRequest mReceiveRequest;
	protected volatile boolean mKeepRunning = true;
	protected USB2SerialAdapter mAdapter;
	
	protected SlickUSB2Serial.BaudRate mBaudRate = SlickUSB2Serial.BaudRate.BAUD_9600;
	protected SlickUSB2Serial.DataBits mDataBit = SlickUSB2Serial.DataBits.DATA_8_BIT;
	protected SlickUSB2Serial.ParityOption mParityOption = SlickUSB2Serial.ParityOption.PARITY_NONE;
	protected SlickUSB2Serial.StopBits mStopBit = SlickUSB2Serial.StopBits.STOP_1_BIT;
	
	protected volatile boolean mPauseRead = false;
	
	//the thread running the read loop, so a new connect can wait for it to end
	protected Thread mReader;
	
	protected int mPollInterval;
	
	public static final int MAX_PAYLOAD = 4096;
	
	/**
	 * Construct a device specific interface
	 * @param listener Listener interface for callbacks regarding USB device connection
	 * @param manager USB manager
	 * @param poll polling interval!
	 */
	CustomUsbDevice(AdapterConnectionListener listener,
			UsbManager manager, int poll)
	{
		mListener = listener;
		mManager = manager;
		mPollInterval = poll;
		// One buffer whose backing array is reused by every bulk read. Each delivery gets a copy,
		// so the next read cannot overwrite data already handed on.
		mReceiveBuffer = ByteBuffer.allocate(MAX_PAYLOAD);
		mReceiveBuffer.clear();
	}
	
	/**
	 * Connect to the device
	 * @param device UsbDevice to connect to
	 * @return true if successfully connected to the device
	 */
	abstract boolean connect(UsbDevice device);
	
	abstract void sendData(byte[] data);
	abstract void receivedData(byte[] data);
	
	abstract void setCommSettings(SlickUSB2Serial.BaudRate baudrate, SlickUSB2Serial.DataBits dataBit, SlickUSB2Serial.ParityOption parityOption, SlickUSB2Serial.StopBits stopBit, boolean force);
	
	abstract void sendBreak(int milliseconds);
	
	int getVendorId()
	{
		if (mDevice != null)
		{
			return mDevice.getVendorId();
		}
		// Returns -1 until connect has set mDevice.
		return -1;
	}
	
	int getProductId()
	{
		if (mDevice != null)
		{
			return mDevice.getProductId();
		}
		return -1;
	}		
	
	SlickUSB2Serial.BaudRate getBaudRate()
	{
		return mBaudRate;
	}
	
	SlickUSB2Serial.DataBits getDataBit()
	{
		return mDataBit;
	}
	
	SlickUSB2Serial.ParityOption getParityOption()
	{
		return mParityOption; 
	}
	
	SlickUSB2Serial.StopBits getStopBit()
	{
		return mStopBit;
	}
	
	protected void init()
	{
		// Set again for a reconnect, after connect has stopped the old reader.
		mKeepRunning = true;
		mReader = new Thread(this);
		mReader.start();
	}
	
	@Override
	public void run()
	{
		while (mKeepRunning)
		{
			try
			{
				// The 1000 ms timeout bounds each wait. So mKeepRunning and mPauseRead are only
				// rechecked after a transfer returns.
				int result = mDeviceConnection.bulkTransfer(mEndpointIn, mReceiveBuffer.array(), MAX_PAYLOAD, 1000);
				
				// Zero or negative means a timeout or error; nothing is delivered.
				if (result > 0)
				{
					receivedData(Arrays.copyOf(mReceiveBuffer.array(), result));
					
					try 
					{
						Thread.sleep(mPollInterval);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
				// setCommSettings and sendBreak set this flag. Reading stays held while control
				// requests go out.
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

	void disconnect()
	{
		// Only stops the loop, once the current transfer returns.
		mKeepRunning = false;
	}
	
	/**
	 * Stops the loop and waits for its thread to end, so no read is still running afterwards.
	 */
	void disconnectAndWait()
	{
		disconnect();
		if (mReader != null)
		{
			try
			{
				mReader.join();
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}
}
