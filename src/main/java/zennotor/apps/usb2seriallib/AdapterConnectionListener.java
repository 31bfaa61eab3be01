package zennotor.apps.usb2seriallib;

/**
 * Codes sent to onAdapterConnectionError. FTDI.connect reports ERROR_INTERFACE for a device with
 * no interfaces, and ERROR_ENDPOINTS when no interface gives both bulk endpoints.
 */
public interface AdapterConnectionListener {
	
	//Error Callbacks
	public static final int ERROR_DEVICE_CONNECTION = 0x00;
	public static final int ERROR_INTERFACE = 0x01;
	public static final int ERROR_CLAIM_INTERFACE = 0x02;
	public static final int ERROR_ENDPOINTS = 0x03;
	public static final int ERROR_UNKNOWN_IDS = 0x04;

	/**
	 * Called when the USB2SerialAdapter is successfully connected to the 
	 * corresponding Usb Device
	 * @param adapter USB2SerialAdapter that was just connected to the corresponding
	 * USB device
	 */
	void onAdapterConnected(USB2SerialAdapter adapter);
	
	/**
	 * Called when an error occurs while trying to connect to the designated USB
	 * serial adapter device
	 * @param error Error reason (see the ERROR_* flags defined above)
	 * @param strReason Description reason for error
	 */
	void onAdapterConnectionError(int error, String strReason);
}
