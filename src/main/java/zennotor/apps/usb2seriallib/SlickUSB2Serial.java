package zennotor.apps.usb2seriallib;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

/******************************************************************************
*
* This is the main object for the library.  It manages all connections to and
* from the library and the device it is running on.  It also manages the
* USB permissions for each adapter and keeps track of all connected adapters
* so that they can be properly disconnected.
*
* To initialize the library, call the initialize() command and then call autoConnect
* with your connection listener.  Whenever an adapter becomes available for use
* you will be notified with the onAdapterConnected() method and the library
* will return a new object of type USB2SerialAdapter.
*
/*****************************************************************************/
public final class SlickUSB2Serial
{
	/**************************************************************************
	* Enum used to list all possible baud rates.
	*
	/*************************************************************************/
	public enum BaudRate
	{
		/**
		 * BAUD_RATES has one string per constant in this order, so an index into it equals
		 * ordinal(). Add or move entries in both, and give each new constant a case in
		 * Prolific.getBaudBytes.
		 */
		BAUD_300,
		BAUD_600,
		BAUD_1200,
		BAUD_2400,
		BAUD_4800,
		BAUD_9600,
		BAUD_14400,
		BAUD_19200,
		BAUD_38400,
		BAUD_57600,
		BAUD_115200,
		BAUD_230400,
		BAUD_460800,
	}

	/**************************************************************************
	* Enum used to list all possible data bit options.
	*
	/*************************************************************************/
	public enum DataBits
	{
		/**
		 * DATA_BITS lists these in the same order, so its indexes match ordinal().
		 */
		DATA_7_BIT,
		DATA_8_BIT
	}

	/**************************************************************************
	* Enum used to list all possible parity options.
	*
	/*************************************************************************/
	public enum ParityOption
	{
		/**
		 * PARITY_OPTIONS lists these in the same order, so its indexes match ordinal().
		 */
		PARITY_NONE,
		PARITY_ODD,
		PARITY_EVEN
	}

	/**************************************************************************
	* Enum used to list all possible stop bit options.
	*
	/*************************************************************************/
	public enum StopBits
	{
		/**
		 * STOP_BITS lists these in the same order, so its indexes match ordinal().
		 */
		STOP_1_BIT,
		STOP_2_BIT
	}


	/**************************************************************************
	* Library version string
	*
	/*************************************************************************/
	public static final String VERSION = "1.7";

	/**
	 * Also turns on the hex dump of every received buffer in USB2SerialAdapter.receivedData.
	 */
	public static boolean DEBUG = true; //debug flag for log statements

	private static final String TAG = "SlickUSB2Serial"; //logging tag

	//custom permission action request id
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

	//usb adapter permission intent
	private static PendingIntent mPermissionIntent;

	//manager object for USB ports
	private static UsbManager mManager;

	//arraylist to keep track of all connected devices
	private static ArrayList<CustomUsbDevice> mConnectedDevices = new ArrayList<CustomUsbDevice>();

	//temporary variable to keep track of the listener while waiting for a permission request to complete
	private static AdapterConnectionListener mTempListener;

	//this is the connection type (ex autoconnect, prolific, ftdi)
	private static int mConnectionType = 0;

	//the vendor id we are connecting to
	private static int mConnectionVendorId = -1;
	//the product id we are connecting to
	private static int mConnectionProductId = -1;

	//the poll read time for the bound interface
	private static int mPollInterval = 100;


	/**************************************************************************
	* This class cannot be initiated publicly.
	*
	/*************************************************************************/
	SlickUSB2Serial()
	{

	}

	/**************************************************************************
	* This function must be callsed before the library can be used.  It must be passed
	* the current activity that is providing the usb connections.
	*
	* @param context - usually the current activity
	/*************************************************************************/
	public static final void initialize(Context context)
	{
		//this is used in the autoconnect method
		mManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);

		//this intent allows the permission dialog to be shown to the user for the specific adapter attached
		mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);

		//disconnect and clear any existing devices that are in the list
		int N = mConnectedDevices.size();
		// Calling initialize again disconnects every adapter bound so far. A disconnect that
		// throws is logged and the rest still run before the list is emptied.
		if(N > 0)
		{
			if(DEBUG)
				Log.d(TAG, "cleaning old devices");

			for(int i = 0; i < N; i++)
			{
				try
				{
					mConnectedDevices.get(i).disconnect();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}

			mConnectedDevices.clear();
		}

		// Register a broadcast receiver to manage all attached usb to serial adapters
		IntentFilter filter = new IntentFilter();
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		// mPermissionIntent broadcasts this action, so it must be in the filter or permission
		// replies never reach the receiver.
		filter.addAction(ACTION_USB_PERMISSION);
		context.registerReceiver(mUsbReceiver, filter);
	}

	/**************************************************************************
	* Broadcast receiver used to handle the connect/disconnect of the usb to
	* serial adapters.
	*
	/*************************************************************************/
	private static final BroadcastReceiver mUsbReceiver =  new BroadcastReceiver()
	{
	    public void onReceive(Context context, Intent intent)
	    {
	    	// Attach asks for permission, detach drops the bound adapter, and the permission reply
	    	// binds it.
	    	String action = intent.getAction();

	    	//if an adapter was just plugged in then request permission to use it
	        if(UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action))
	        {
	        	UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
	        	// Only supported adapters are asked for. No listener is stored here: the reply binds
	        	// the adapter only while a connect call's listener waits, with the type that call set.
	        	if(isSupportedAdapter(device))
	        		mManager.requestPermission(device, mPermissionIntent);
	    	}

	        //if this action is to disconnect the device then disconnect the requested device from the list of attached adapters
	        else if(UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action))
	        {
	            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

	            //if the user has this device bound then mark it as disconnected, then
	            //remove the device from the list.  Note: the client program is responsible
	            //for de-referencing all library objects in order for the gc to remove the objects
	            String deviceName = device.getDeviceName();
				CustomUsbDevice c;
	            for(int i = 0; i < mConnectedDevices.size(); i++)
	            {
					c = mConnectedDevices.get(i);
	            	// Matches by device name, while the connect paths match by device id.
	            	if(deviceName.equals(c.mDevice.getDeviceName()))
	            	{
	            		//disconnect the device and remove it from the list
	            		c.disconnect();
	            		// Removing and then breaking keeps the index valid; at most one entry is
	            		// removed.
	            		mConnectedDevices.remove(i);
						break;
	            	}
	            }
	        }

	        //if this action is a request for permissions on the adapter
	        else if(ACTION_USB_PERMISSION.equals(action))
	        {
	        	//synch on the receiver to ensure only one permission request is fulfilled at a time
	            synchronized (this)
	            {
	                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

	                // A missing extra counts as denied.
	                if(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
	                {//if they granted permission to this adapter then proceed to connect to the adapter
	                    // With no listener waiting there is nobody to hand the adapter to.
	                    if((device != null) && (mTempListener != null))
	                    {
	                    	//connect the adapter with the temp listener for this connection
	                    	connectAdapter(device, mTempListener);
	                    	// Cleared so a later reply cannot reuse this listener.
	                    	mTempListener = null;
	                    }
	                }
	                else
	                {
	                    // The device may be null here; the concatenation then prints "null".
	                    Log.d(TAG, "permission denied for device " + device);
	                    mTempListener = null;//remove the temp listener, this will counteract the context leak
	                }
	            }
	        }
	    }
	};

	/**************************************************************************
	* Makes the final calls to unregister the usb listener, and to clean up any
	* remaining usb connected objects.  You must call this before destroying your activity.
	* This activity must be the same one you originally passed in when
	* you called initialize().
	*
	* @param context - usually the current activity
	/*************************************************************************/
	public static final void cleanup(Context context)
	{
		//receiver must be unregistred or we leak the old activity
		try
		{
			// unregisterReceiver throws if the receiver is not registered. The exception is caught
			// so the disconnects below still run.
			context.unregisterReceiver(mUsbReceiver);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		//disconnect each device
		for(int i = 0; i < mConnectedDevices.size(); i++)
		{
			// Entries stay in the list; the next initialize calls disconnect on them again and
			// then clears it.
			mConnectedDevices.get(i).disconnect();
		}
	}

	/**************************************************************************
	* This will go through all available usb devices and connect to the first valid
	* device that is not already connected.
	*
	* @param listener - a class implementing the AdapterConnectionListener interface
	 *                   to receive connection callbacks
	/*************************************************************************/
	public static final void autoConnect(AdapterConnectionListener listener)
	{
		//set the connection type members
		mConnectionType = 0;
		// Type 0 lets connectAdapter choose the class from the vendor and product ids. The ids are
		// reset so an earlier specific call does not filter.
		mConnectionVendorId = -1;
		mConnectionProductId = -1;

		//get the usb device list
		HashMap<String, UsbDevice> deviceList = mManager.getDeviceList();
		// mManager is set only by initialize, so calling this first throws NullPointerException.
		int N = deviceList.size();

		if(N == 0)
		{//there are no connected adapters to connect to
			Log.d(TAG, "No adapters are plugged in!");
			listener.onAdapterConnectionError(AdapterConnectionListener.ERROR_DEVICE_CONNECTION, "No adapters are plugged in!");
			return;
		}

		//find the first supported device that is not already connected
		String[] keyNames = new String[N];
		// Keys come in HashMap order, so "first" means first in that order, not first plugged in.
		deviceList.keySet().toArray(keyNames);

		UsbDevice device;
		UsbDevice connectDevice = null;
		for(int i = 0; i < N; i++)
		{
			device = deviceList.get(keyNames[i]);

			//if this is a supported adapter then check to see if it is already connected
			if(isSupportedAdapter(device))
			{
				boolean connected = false;
				int M = mConnectedDevices.size();
				for(int j = 0; j < M; j++)
				{
					// Bound adapters are matched by device id.
					if(mConnectedDevices.get(j).mDevice.getDeviceId() == device.getDeviceId())
					{
						//device already connected, end the loop
						connected = true;
						break;
					}
				}
				if(connected == false)
				{
					connectDevice = device;
					break;
				}
			}
		}

		if(connectDevice != null)
		{
			//request permission to access this device using the permission dialog and the passed in listener
			mTempListener = listener;
			// The answer arrives later in mUsbReceiver. Only one listener slot exists, so a second
			// connect call before the reply replaces this listener.
			mManager.requestPermission(connectDevice, mPermissionIntent);
		}
		else
		{
			//no known devices found, call the listener
			Log.d(TAG, "No known devices found!");
			// ERROR_UNKNOWN_IDS means devices exist but none is supported and unbound;
			// ERROR_DEVICE_CONNECTION means the list was empty.
			listener.onAdapterConnectionError(AdapterConnectionListener.ERROR_UNKNOWN_IDS, "No known devices found!");
		}
	}
	
	/**************************************************************************
	* This method can be used to set the polling interval for the serial adapters
	* read method.  This defaults to 100 milliseconds if not set, but can be reset
	* using this method.  You can set it to any interval in milliseconds.  It only
	* takes effect for adapters connected after this method is called.
	* 
	* @param pollingInterval - interval to use in milliseconds
	*/
	public static final void setPollingInterval(int pollingInterval)
	{
		// Prolific also sleeps this many milliseconds on every settings change.
		mPollInterval = pollingInterval;
	}

	/**************************************************************************
	* This method can be used to connect to only a Prolific USB device
	*
	* @param listener - a class implementing the AdapterConnectionListener interface
	*                  to receive connection callbacks
	/*************************************************************************/
	public static final void connectProlific(AdapterConnectionListener listener)
	{
		// Passing -1 for both ids accepts any device.
		connectProlific(listener, -1, -1);
	}

	/**************************************************************************
	* This method can be used to connect to only a Prolific USB device
	*
	* @param listener - a class implementing the AdapterConnectionListener interface
	 * 
	 * @param vendorId - vendor id of the usb adapter you want to connect to
	 * 
	 * @param productId - product id of the usb adapter you want to connect to
	/*************************************************************************/
	public static final void connectProlific(AdapterConnectionListener listener, int vendorId, int productId)
	{
		//set the connection type based on the passed in type
		mConnectionType = 1;

		//set the vendor and product id's
		mConnectionVendorId = vendorId;
		// Type 1 builds a Prolific object whatever the device ids are.
		mConnectionProductId = productId;

		//use the connect specific function to connect to the adapter
		connectSpecific(listener);
	}

	/**************************************************************************
	* This method can be used to connect to only a FTDI USB device
	*
	* @param listener - a class implementing the AdapterConnectionListener interface
	*                  to receive connection callbacks
	/*************************************************************************/
	public static final void connectFTDI(AdapterConnectionListener listener)
	{
		connectFTDI(listener, -1, -1);
	}

	/**************************************************************************
	* This method can be used to connect to only a FTDI USB device
	*
	* @param listener - a class implementing the AdapterConnectionListener interface

	 * @param vendorId - vendor id of the usb adapter you want to connect to
	 *
	 * @param productId - product id of the usb adapter you want to connect to
	/*************************************************************************/
	public static final void connectFTDI(AdapterConnectionListener listener, int vendorId, int productId)
	{
		//set the connection type based on the passed in type
		mConnectionType = 2;

		//set the vendor and product id's
		mConnectionVendorId = vendorId;
		// Type 2 builds an FTDI object whatever the device ids are.
		mConnectionProductId = productId;

		//call into the connect specific method
		connectSpecific(listener);
	}

	/**************************************************************************
	* This method allows the caller to connect to a specific adapter type with optional
	* vendor and product id parameters.  If there is not an adapter available for the
	* passed in parameters then this call fails and returns error to the passed in
	* listener.  If all parameters are passed in as -1 then the first adapter of
	* the passed in type is connected and the rest are ignored.
	*
	* @param listener - the AdapterConnectionListener to bind
	/*************************************************************************/
	private static final void connectSpecific(AdapterConnectionListener listener)
	{
		//get the usb device list
		HashMap<String, UsbDevice> deviceList = mManager.getDeviceList();
		// isSupportedAdapter is not consulted here. With both ids at -1, the first unbound device
		// of any kind is chosen and gets the forced class.
		int N = deviceList.size();

		if(N == 0)
		{//there are no connected adapters to connect to
			Log.d(TAG, "No adapters are plugged in!");
			listener.onAdapterConnectionError(AdapterConnectionListener.ERROR_DEVICE_CONNECTION, "No adapters are plugged in!");
			return;
		}

		//find the first matching device that is not already connected
		String[] keyNames = new String[N];
		deviceList.keySet().toArray(keyNames);

		UsbDevice device;
		UsbDevice connectDevice = null;
		for(int i = 0; i < N; i++)
		{
			device = deviceList.get(keyNames[i]);

			//skip this device if ids were passed in and they do not match it
			if((mConnectionVendorId != -1) && (mConnectionProductId != -1) &&
					((device.getVendorId() != mConnectionVendorId) ||
					(device.getProductId() != mConnectionProductId)))
			{
				// Reached only when both ids are given and either one differs. With vendor 0x0403
				// and product -1, no device is skipped.
				continue;
			}

			//check to see if this device is already connected
			boolean connected = false;
			int M = mConnectedDevices.size();
			for(int j = 0; j < M; j++)
			{
				if(mConnectedDevices.get(j).mDevice.getDeviceId() == device.getDeviceId())
				{
					//device already connected, end the loop
					connected = true;
					break;
				}
			}
			if(connected == false)
			{
				connectDevice = device;
				break;
			}
		}

		//if we found a valid device then request permission to connect to it, otherwise
		//notify the listener of the error
		if(connectDevice != null)
		{
			//request permission to access this device using the permission dialog and the passed in listener
			mTempListener = listener;
			mManager.requestPermission(connectDevice, mPermissionIntent);
		}
		else
		{
			//no available devices found, call the listener
			Log.d(TAG, "No available devices!");
			// ERROR_DEVICE_CONNECTION is used both for an empty list and for no matching unbound device.
			listener.onAdapterConnectionError(AdapterConnectionListener.ERROR_DEVICE_CONNECTION, "No available devices!");
		}
	}

    /**************************************************************************
     * Method used to check if the passed in device is a supported adapter
     *
     * @param device - the currently connected device
     **************************************************************************
     */
    private static final boolean isSupportedAdapter(UsbDevice device)
    {
        //check if the device matches any of the current device
        int vendorId = device.getVendorId();
        int productId = device.getProductId();

        // These pairs must match those in connectAdapter case 0. A pair added only here gets
        // permission requested but no connection built.
        if(((vendorId == 0x067B) && (productId == 0x2303)) ||  //Prolific
                ((vendorId == 0x05AD) && (productId == 0x0FBA)) )   //Prolific
        {
            //Device is a Prolific Adapter
            return true;
        }
        else if((vendorId == 0x0403) && (productId == 0x6001)) //FTDI
        {
			//FTDI adapter
			return true;
		}

        return false;
    }

	/**************************************************************************
	* Constructs and binds to the specified adapter and creates the interface
	* object.  It passes the new interface to the onAdapterConnected function
	* if it is valid, otherwise it lets connectionListener know that the process failed.
	*
	* @param device - the usb object to bind to
	*
	* @param listener - external class implementing the AdapterConnectionListener
	/*************************************************************************/
	private static final void connectAdapter(UsbDevice device, AdapterConnectionListener listener)
	{
		//setup and initiate a new connection
		CustomUsbDevice connection = null;
		
		// mConnectionType comes from the last connect call, not from this device's request. Any
		// other value leaves connection null, and the listener hears nothing.
		switch(mConnectionType)
		{
			case 0://autodetect
			{
				//check if the device matches any of the current device
				int vendorId = device.getVendorId();
				int productId = device.getProductId();

				if(((vendorId == 0x067B) && (productId == 0x2303))
						|| ((vendorId == 0x05AD) && (productId == 0x0FBA)))
				{
					//Device is a Prolific Adapter
					connection = new Prolific(listener, mManager, mPollInterval);
				}
				else if((vendorId == 0x0403) && (productId == 0x6001))
				{
					//FTDI adapter
					connection = new FTDI(listener, mManager, mPollInterval);
				}

				break;
			}

			case 1://prolific
			{
				connection = new Prolific(listener, mManager, mPollInterval);
				break;
			}

			case 2://ftdi
			{
				connection = new FTDI(listener, mManager, mPollInterval);
				break;
			}
		}
		
		//if this device was one that we support and it initiates all necessary endpoints
		//then save it in the connected devices list
        if(connection != null)
        {
        	// Only adapters whose connect succeeds are kept; connect reports its own failures to
        	// the listener.
        	if(connection.connect(device) == true)
        	{
        		//if the device was able to bind the endpoints then save it for later use
        		mConnectedDevices.add(connection);
        	}
        }
	}

	/**************************************************************************
	* Helper method to convert a byte array into a string.
	*
	* @param - buf byte array to convert
	/*************************************************************************/
	public static final String convertByte2String(byte[] buf)
	{
		// A null buf throws NullPointerException; the whole array is converted.
		return byteBuf2String(buf, 0, buf.length);
	}

	//string array of all possible baud values
	public static final String[] BAUD_RATES = {"300",  "600", "1200",  "2400",
											"4800", "9600", "14400", "19200",
											"38400", "57600", "115200", "230400",
											"460800"};
	
	//string array of all possible data bit values
	public static final String[] DATA_BITS = {"7 bit", "8 bit"};
	
	//string array of all possible parity values
	public static final String[] PARITY_OPTIONS = {"None", "Odd", "Even"};
	
	//string array of all stop bit values
	public static final String[] STOP_BITS = {"1 bit", "2 bit"};

	/**************************************************************************
	* Lookup table holding the hex string form of every byte value,
	* used to build debug output.
	*
	/*************************************************************************/
	static final int DEFAULT_TABLELENGTH = 256;
	private static final String[] convertTable = new String[DEFAULT_TABLELENGTH];
	static
	{
		//initialize the conversion array
		int i;
		// DEFAULT_TABLELENGTH >> 4 is 16, so entries 0-15 get a leading zero: 10 becomes "0a ".
		for (i = 0; i < (DEFAULT_TABLELENGTH >> 4); i++) // convertTable[0..15]
		{
			convertTable[i] = "0" + Integer.toHexString(i) + " ";
		}
		for (; i < DEFAULT_TABLELENGTH; i++)
		{
			// Values 16-255 already have two hex digits: 255 becomes "ff ". Every entry ends with
			// a space.
			convertTable[i] = Integer.toHexString(i) + " ";
		}
	}

	/**************************************************************************
	* Method used for byte array to string conversion.
	*
	* @param - buf byte array to convert
	/*************************************************************************/
	private static final String byteBuf2String(byte[] buf, int start, int length)
	{
		StringBuffer sBuf = new StringBuffer();
		// No bounds check is made; the only caller passes 0 and buf.length.
		for (int i = start; i < length + start; i++)
		{
			int cIndex;
			if (buf[i] < 0)
			{
				// Java bytes are signed, so -1 + 256 = 255 maps to "ff ".
				cIndex = buf[i] + DEFAULT_TABLELENGTH;
			}
			else
			{
				cIndex = buf[i];
			}
			sBuf.append(convertTable[cIndex]);
		}
		return sBuf.toString();
	}
}
