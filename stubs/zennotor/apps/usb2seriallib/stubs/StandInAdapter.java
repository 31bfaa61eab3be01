/*
 * STAND-IN: a USB-serial adapter chip for runs under Robolectric, not the real hardware. It is
 * listed in ShadowUsbManager when plugged in, and StandInShadows routes the library's transfers
 * here. It holds its serial line: what the library queues on bulk OUT goes onto the line, what
 * the caller puts on the line comes back from bulk IN reads.
 */
package zennotor.apps.usb2seriallib.stubs;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

public final class StandInAdapter
{
	//plugged in adapters by device name, for the shadows to find
	private static final HashMap<String, StandInAdapter> sPlugged = new HashMap<String, StandInAdapter>();

	private static final int MAX_PACKET = 64;

	//the FT232R's two modem-status bytes, sent before each packet
	private static final byte[] FTDI_STATUS = {(byte)0x01, (byte)0x60};

	/**************************************************************************
	* A control request as the chip received it.
	*
	/*************************************************************************/
	public static final class Request
	{
		public final int type, request, value, index;
		public final byte[] data;

		Request(int type, int request, int value, int index, byte[] data)
		{
			this.type = type;
			this.request = request;
			this.value = value;
			this.index = index;
			this.data = data;
		}

		@Override
		public String toString()
		{
			StringBuilder s = new StringBuilder(String.format("%02x %02x %04x %04x", type, request, value, index));
			for(int i = 0; data != null && i < data.length; i++)
				s.append(String.format(i == 0 ? " : %02x" : " %02x", data[i]));
			return s.toString();
		}
	}

	private final UsbDevice mDevice;
	//an FT232R: status bytes before each packet, and no CDC line coding
	private final boolean mFtdi;
	private final LinkedBlockingDeque<byte[]> mToLibrary = new LinkedBlockingDeque<byte[]>();
	private final ByteArrayOutputStream mFromLibrary = new ByteArrayOutputStream();
	private final List<Request> mRequests = new ArrayList<Request>();
	//CDC line coding: 9600 baud, 1 stop bit, no parity, 8 data bits
	private byte[] mLineCoding = {(byte)0x80, (byte)0x25, 0, 0, 0, 0, 8};
	private volatile Thread mReader;

	private StandInAdapter(String name, int vendorId, int productId, boolean ftdi, UsbEndpoint... endpoints)
	{
		UsbConfiguration config = new UsbConfiguration(1, null, 0x80, 50);
		config.setInterfaces(new UsbInterface[0]);
		if(endpoints != null)
		{
			UsbInterface intf = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
			intf.setEndpoints(endpoints);
			config.setInterfaces(new UsbInterface[] {intf});
		}
		mDevice = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, null, null, "1.00",
				new UsbConfiguration[] {config}, null, false, false, false, false, false)
				.build(new IUsbSerialReader.Stub()
				{
					@Override
					public String getSerial(String packageName)
					{
						return null;
					}
				});
		mFtdi = ftdi;
	}

	private static UsbEndpoint bulk(int address)
	{
		return new UsbEndpoint(address, UsbConstants.USB_ENDPOINT_XFER_BULK, MAX_PACKET, 0);
	}

	/** A PL2303: interrupt IN, bulk OUT and bulk IN endpoints. */
	public static StandInAdapter pl2303(String name)
	{
		return new StandInAdapter(name, 0x067B, 0x2303, false,
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 10, 1), bulk(0x02), bulk(0x83));
	}

	/** An FT232R: bulk IN and bulk OUT endpoints. */
	public static StandInAdapter ft232r(String name)
	{
		return new StandInAdapter(name, 0x0403, 0x6001, true, bulk(0x81), bulk(0x02));
	}

	/** A device with any ids and one interface with these endpoints (null: no interface), for the error paths. */
	public static StandInAdapter other(String name, int vendorId, int productId, UsbEndpoint... endpoints)
	{
		return new StandInAdapter(name, vendorId, productId, false, endpoints);
	}

	static StandInAdapter find(UsbDevice device)
	{
		synchronized(sPlugged)
		{
			return sPlugged.get(device.getDeviceName());
		}
	}

	/** Lists the device, with or without permission for it, and sends ACTION_USB_DEVICE_ATTACHED. */
	public void plugIn(Context context, boolean permission)
	{
		synchronized(sPlugged)
		{
			sPlugged.put(mDevice.getDeviceName(), this);
		}
		shadowOf((UsbManager)context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(mDevice, permission);
		context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, mDevice));
	}

	/** Removes the device and sends ACTION_USB_DEVICE_DETACHED. */
	public void unplug(Context context)
	{
		synchronized(sPlugged)
		{
			sPlugged.remove(mDevice.getDeviceName());
		}
		shadowOf((UsbManager)context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(mDevice);
		context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, mDevice));
	}

	/** Puts bytes on the serial line; the chip hands them to the next bulk IN read. */
	public void putOnLine(byte[] data)
	{
		mToLibrary.add(data.clone());
	}

	/** Takes what the library has sent onto the serial line so far. */
	public synchronized byte[] takeFromLine()
	{
		byte[] data = mFromLibrary.toByteArray();
		mFromLibrary.reset();
		return data;
	}

	/** The control requests received so far, in order. */
	public synchronized List<Request> requests()
	{
		return new ArrayList<Request>(mRequests);
	}

	/** The thread that last read bulk IN: the library's reader. */
	public Thread reader()
	{
		return mReader;
	}

	int bulkIn(byte[] buffer, int length, int timeout) throws InterruptedException
	{
		mReader = Thread.currentThread();
		// Each read takes at most one array put on the line, whereas a real chip hands over
		// whatever bytes have arrived together.
		byte[] data = mToLibrary.poll(timeout, TimeUnit.MILLISECONDS);
		if(data == null)
			return -1;

		//as much as the read takes, in packets that on an FT232R each start with the status bytes;
		//the rest waits for the next read
		int header = mFtdi ? FTDI_STATUS.length : 0;
		int read = 0;
		int taken = 0;
		do
		{
			int n = Math.min(data.length - taken, Math.min(length - read, MAX_PACKET) - header);
			System.arraycopy(FTDI_STATUS, 0, buffer, read, header);
			System.arraycopy(data, taken, buffer, read + header, n);
			read += header + n;
			taken += n;
		}
		while(taken < data.length && length - read > header);
		if(taken < data.length)
			mToLibrary.addFirst(Arrays.copyOfRange(data, taken, data.length));
		return read;
	}

	synchronized int bulkOut(byte[] buffer, int offset, int length)
	{
		mFromLibrary.write(buffer, offset, length);
		return length;
	}

	synchronized int control(int type, int request, int value, int index, byte[] buffer, int length)
	{
		boolean in = (type & UsbConstants.USB_DIR_IN) != 0;
		mRequests.add(new Request(type, request, value, index,
				(buffer == null || in) ? null : Arrays.copyOf(buffer, length)));

		//a PL2303 keeps its CDC line coding: SET_LINE_CODING stores it, GET_LINE_CODING reads it
		if(!mFtdi && type == 0x21 && request == 0x20 && length >= mLineCoding.length)
			mLineCoding = Arrays.copyOf(buffer, mLineCoding.length);
		else if(!mFtdi && type == 0xA1 && request == 0x21)
		{
			int n = Math.min(length, mLineCoding.length);
			System.arraycopy(mLineCoding, 0, buffer, 0, n);
			return n;
		}
		return (buffer == null) ? 0 : length;
	}
}
