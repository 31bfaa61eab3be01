/*
 * STAND-IN: Robolectric shadows that stand in for the parts of Android's USB host stack that the
 * library calls, registered for every run in robolectric.properties. Transfers go to the plugged
 * in StandInAdapter; permission requests are answered as Android answers them.
 */
package zennotor.apps.usb2seriallib.stubs;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

public final class StandInShadows
{
	private StandInShadows()
	{
	}

	/**************************************************************************
	* Answers requestPermission through the PendingIntent with EXTRA_DEVICE and
	* EXTRA_PERMISSION_GRANTED, from the permission held for the device: the
	* user of the stand-in grants what was granted when it was plugged in.
	*
	/*************************************************************************/
	@Implements(UsbManager.class)
	public static class UsbManagerStandIn extends ShadowUsbManager
	{
		@Implementation
		protected void requestPermission(UsbDevice device, PendingIntent pi)
		{
			Intent answer = new Intent()
					.putExtra(UsbManager.EXTRA_DEVICE, device)
					.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, hasPermission(device));
			try
			{
				pi.send(RuntimeEnvironment.getApplication(), 0, answer);
			}
			catch(PendingIntent.CanceledException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**************************************************************************
	* The device id as Android derives it from the name: /dev/bus/usb/BBB/DDD
	* gives BBB * 1000 + DDD.
	*
	/*************************************************************************/
	@Implements(UsbDevice.class)
	public static class UsbDeviceStandIn
	{
		@Implementation
		protected static int native_get_device_id(String name)
		{
			String[] parts = name.split("/");
			return Integer.parseInt(parts[parts.length - 2]) * 1000 + Integer.parseInt(parts[parts.length - 1]);
		}
	}

	/**************************************************************************
	* Bulk and control transfers go to the plugged in stand-in adapter.
	*
	/*************************************************************************/
	@Implements(UsbDeviceConnection.class)
	public static class UsbDeviceConnectionStandIn extends ShadowUsbDeviceConnection
	{
		@RealObject
		private UsbDeviceConnection mReal;
		//found once: a reader still running after an unplug keeps its own chip
		private StandInAdapter mAdapter;

		StandInAdapter adapter()
		{
			if(mAdapter == null)
				mAdapter = StandInAdapter.find((UsbDevice)ReflectionHelpers.getField(mReal, "mDevice"));
			return mAdapter;
		}

		@Implementation
		@Override
		protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout)
		{
			try
			{
				if(endpoint.getDirection() == UsbConstants.USB_DIR_IN)
					return adapter().bulkIn(buffer, length, timeout);
				// OUT transfers here take every byte at once and ignore the timeout, whereas
				// Android's bulkTransfer can fail or time out.
				return adapter().bulkOut(buffer, 0, length);
			}
			catch(InterruptedException e)
			{
				return -1;
			}
		}

		@Implementation
		@Override
		protected int controlTransfer(int type, int request, int value, int index, byte[] buffer, int length, int timeout)
		{
			// The timeout is ignored in this stub, unlike UsbDeviceConnection.controlTransfer,
			// which gives up after it.
			return adapter().control(type, request, value, index, buffer, length);
		}
	}

	/**************************************************************************
	* A request queued on an OUT endpoint puts its bytes on the serial line.
	*
	/*************************************************************************/
	@Implements(UsbRequest.class)
	public static class UsbRequestStandIn
	{
		private UsbDeviceConnectionStandIn mConnection;
		private UsbEndpoint mEndpoint;

		@Implementation
		protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint)
		{
			mConnection = Shadow.extract(connection);
			mEndpoint = endpoint;
			return true;
		}

		@Implementation
		protected boolean queue(ByteBuffer buffer, int length)
		{
			// An IN request returns false in this stub, whereas Android would queue a read. An OUT
			// one is written at once instead of completing through requestWait.
			if(mEndpoint.getDirection() != UsbConstants.USB_DIR_OUT)
				return false;
			mConnection.adapter().bulkOut(buffer.array(), buffer.arrayOffset() + buffer.position(), length);
			return true;
		}

		/**
		 * Empty here, while Android's close frees the native request.
		 */
		@Implementation
		protected void close()
		{
		}
	}
}
