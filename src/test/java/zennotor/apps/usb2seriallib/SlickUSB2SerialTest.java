/*
 * Tests SlickUSB2Serial's static calls against chips plugged into the shadow UsbManager. It covers
 * the receivers that initialize and cleanup register, which driver each connect path picks, and
 * the error codes when nothing fits. It also covers denied permission, attach and detach
 * broadcasts, and how the polling interval applies. Which driver bound a chip is read from the
 * first control request the chip recorded. Whether the library let go of an adapter is read from
 * the thread the chip last saw reading bulk IN.
 */
package zennotor.apps.usb2seriallib;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import zennotor.apps.usb2seriallib.stubs.StandInAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SlickUSB2SerialTest extends LibraryHarness
{
	/**
	 * Requires that the chip received at least one request, since get(0) throws on an empty list.
	 */
	private static void assertDriver(int firstRequest, StandInAdapter chip)
	{
		//Prolific's setup starts with a vendor write (0x01), FTDI's with a reset (0x00)
		assertEquals(firstRequest, chip.requests().get(0).request);
	}

	private boolean receiverFor(String action)
	{
		// True while any receiver is registered for the action, as the shadow Application reports
		// it.
		return !shadowOf((Application)app).getReceiversForIntent(new Intent(action)).isEmpty();
	}

	@Test
	public void initializeRegistersAndDisconnectsTheAdaptersBoundSoFar() throws InterruptedException
	{
		start(pl);
		assertTrue(receiverFor(UsbManager.ACTION_USB_DEVICE_ATTACHED));
		assertTrue(receiverFor(UsbManager.ACTION_USB_DEVICE_DETACHED));
		assertNotNull(autoConnect());
		Thread reader = readerOf(pl);

		// The test never disconnects the adapter bound above, so its reader ending can only come
		// from this second initialize.
		SlickUSB2Serial.initialize(app);
		assertStop(reader);
	}

	@Test
	public void autoConnectBindsEachSupportedChipWithItsDriver()
	{
		StandInAdapter alt = StandInAdapter.other("/dev/bus/usb/002/005", 0x05AD, 0x0FBA, bulk(0x81), bulk(0x02));
		start(pl, alt, ft);
		HashMap<Integer, USB2SerialAdapter> byId = new HashMap<Integer, USB2SerialAdapter>();
		// Three calls bind the three chips. They are keyed by device id because the binding order
		// isn't checked.
		for(int i = 0; i < 3; i++)
		{
			USB2SerialAdapter adapter = autoConnect();
			byId.put(adapter.getDeviceId(), adapter);
		}

		// Ids follow the bus path: /dev/bus/usb/002/005 gives 2 * 1000 + 5 = 2005.
		assertEquals(0x2303, byId.get(1002).getProductId());
		assertEquals(0x0FBA, byId.get(2005).getProductId());
		assertEquals(0x6001, byId.get(1003).getProductId());
		assertDriver(0x01, pl);
		assertDriver(0x01, alt);
		assertDriver(0x00, ft);
	}

	@Test
	public void forcedConnectsTakeTheGivenIdsOrTheFirstFreeDevice()
	{
		StandInAdapter odd = StandInAdapter.other("/dev/bus/usb/003/001", 0x1234, 0x5678, bulk(0x81), bulk(0x02));
		start(odd, ft);

		// No plugged device has these ids, so the error is reported before any idle, with no
		// permission round trip.
		SlickUSB2Serial.connectFTDI(this, 0x0403, 0x9999);
		assertEquals(Integer.valueOf(AdapterConnectionListener.ERROR_DEVICE_CONNECTION), errors.poll());

		// The ids pick the device and the method picks the driver, so the FT232R gets Prolific's
		// setup with first request 0x01.
		SlickUSB2Serial.connectProlific(this, 0x0403, 0x6001);
		idle();
		assertEquals(0x0403, connected.poll().getVendorId());
		assertDriver(0x01, ft);

		// With no ids, the first device not yet bound is taken. The FT232R is already bound, so
		// the 0x1234 device gets the FTDI driver.
		SlickUSB2Serial.connectFTDI(this);
		idle();
		assertEquals(0x1234, connected.poll().getVendorId());
		assertDriver(0x00, odd);

		// Both devices are bound now, so a further connect with no ids finds none free.
		SlickUSB2Serial.connectFTDI(this);
		assertEquals(Integer.valueOf(AdapterConnectionListener.ERROR_DEVICE_CONNECTION), errors.poll());

		//a device that is no serial adapter, plugged in after them, is not asked for
		int asked = permissionReplies();
		StandInAdapter.other("/dev/bus/usb/003/004", 0x1234, 0x9999, bulk(0x81), bulk(0x02)).plugIn(app, true);
		idle();
		// The count did not grow, so no permission was requested for the new device.
		assertEquals(asked, permissionReplies());
	}

	private int permissionReplies()
	{
		// The UsbManager shadow puts EXTRA_PERMISSION_GRANTED on every answer it broadcasts, so
		// this counts the permission answers so far.
		int replies = 0;
		for(Intent intent : shadowOf((Application)app).getBroadcastIntents())
			if(intent.hasExtra(UsbManager.EXTRA_PERMISSION_GRANTED))
				replies++;
		return replies;
	}

	@Test
	public void connectingAgainStopsTheOldReader() throws InterruptedException
	{
		start(pl, ft);
		UsbManager manager = (UsbManager)app.getSystemService(Context.USB_SERVICE);
		// The drivers are built directly instead of through SlickUSB2Serial, so connect can be
		// called twice on the same device.
		CustomUsbDevice[] drivers = {new Prolific(this, manager, 100), new FTDI(this, manager, 100)};
		StandInAdapter[] chips = {pl, ft};
		String[] names = {"/dev/bus/usb/001/002", "/dev/bus/usb/001/003"};
		for(int i = 0; i < drivers.length; i++)
		{
			UsbDevice device = manager.getDeviceList().get(names[i]);
			assertTrue(drivers[i].connect(device));
			Thread old = readerOf(chips[i]);
			// Connecting the same driver again must end the first reader, while the new reader
			// still delivers the 'z' put on the line.
			assertTrue(drivers[i].connect(device));
			assertStop(old);

			chips[i].putOnLine(new byte[] {'z'});
			assertEquals(device.getDeviceId() + ":z", take());
			drivers[i].disconnect();
		}
	}

	@Test
	public void nothingToConnectReportsItsCode()
	{
		// No chips are plugged, so initialize is the only effect.
		start();
		SlickUSB2Serial.autoConnect(this);
		SlickUSB2Serial.connectProlific(this);
		// Both calls reported synchronously, so polling without an idle finds two codes.
		assertEquals(Integer.valueOf(AdapterConnectionListener.ERROR_DEVICE_CONNECTION), errors.poll());
		assertEquals(Integer.valueOf(AdapterConnectionListener.ERROR_DEVICE_CONNECTION), errors.poll());

		// A device is now present but with ids no driver claims, so autoConnect reports
		// ERROR_UNKNOWN_IDS instead.
		StandInAdapter.other("/dev/bus/usb/003/001", 0x1234, 0x5678, bulk(0x81), bulk(0x02)).plugIn(app, true);
		SlickUSB2Serial.autoConnect(this);
		assertEquals(Integer.valueOf(AdapterConnectionListener.ERROR_UNKNOWN_IDS), errors.poll());
	}

	@Test
	public void unusableDevicesReportTheirCode()
	{
		UsbEndpoint interrupt = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 1);
		// The first device has no interface at all. The second has an interrupt IN and a bulk OUT
		// endpoint.
		start(StandInAdapter.other("/dev/bus/usb/003/001", 0x1111, 0x0001, (UsbEndpoint[])null),
				StandInAdapter.other("/dev/bus/usb/003/002", 0x1111, 0x0002, interrupt, bulk(0x02)));

		SlickUSB2Serial.connectProlific(this, 0x1111, 0x0001);
		idle();
		SlickUSB2Serial.connectFTDI(this, 0x1111, 0x0001);
		idle();
		SlickUSB2Serial.connectProlific(this, 0x1111, 0x0002);
		idle();
		SlickUSB2Serial.connectFTDI(this, 0x1111, 0x0002);
		idle();

		// Each driver gives 1 for the device without an interface and 3 for the one with those
		// endpoints. The queue's toString lists the codes in arrival order.
		assertEquals("[1, 1, 3, 3]", errors.toString());
		assertTrue(connected.isEmpty());
	}

	@Test
	public void deniedPermissionBindsNothing()
	{
		// Plugged in without permission, so the shadow answers the request with
		// EXTRA_PERMISSION_GRANTED false.
		pl.plugIn(app, false);
		SlickUSB2Serial.initialize(app);
		assertNull(autoConnect());
		// The chip recorded no control request, so no driver setup ran.
		assertTrue(pl.requests().isEmpty());
	}

	@Test
	public void pollingIntervalHoldsForAdaptersConnectedAfterIt() throws InterruptedException
	{
		start(pl, ft);
		SlickUSB2Serial.connectProlific(this, 0x067B, 0x2303);
		idle();
		// Set between the two connects, so it is expected to hold only for the FTDI adapter
		// connected afterwards.
		SlickUSB2Serial.setPollingInterval(800);
		SlickUSB2Serial.connectFTDI(this, 0x0403, 0x6001);
		idle();
		assertEquals(2, connected.size());

		// The two packets are taken by separate reads, so the gap between deliveries shows the
		// wait between reads: under 500 ms for the PL2303 and at least 750 ms at 800.
		assertTrue(gapBetweenTwoPackets(pl) < 500);
		assertTrue(gapBetweenTwoPackets(ft) >= 750);
	}

	private long gapBetweenTwoPackets(StandInAdapter chip) throws InterruptedException
	{
		// Two separate arrays on the chip's line, each handed to its own bulk IN read.
		chip.putOnLine(new byte[] {'a'});
		chip.putOnLine(new byte[] {'b'});
		assertNotNull(take());
		long first = System.nanoTime();
		assertNotNull(take());
		return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - first);
	}

	@Test
	public void plugEventsBindAndDropTheAdapter() throws InterruptedException
	{
		// No chip is plugged yet, so the chip only arrives through the attach broadcast.
		SlickUSB2Serial.initialize(app);
		//no connect call waits, so nothing is bound without a listener to hand it to
		pl.plugIn(app, true);
		idle();
		assertTrue(pl.requests().isEmpty());
		assertNotNull(autoConnect());
		Thread reader = readerOf(pl);

		// The detach broadcast is handled on the main looper, and it must stop the reader.
		pl.unplug(app);
		idle();
		assertStop(reader);

		//dropped from the bound adapters, so it can be bound again
		pl.plugIn(app, true);
		assertNotNull(autoConnect());
	}

	@Test
	public void cleanupUnregistersAndStopsEveryReader() throws InterruptedException
	{
		start(pl, ft);
		autoConnect();
		autoConnect();
		Thread[] readers = {readerOf(pl), readerOf(ft)};

		SlickUSB2Serial.cleanup(app);
		// Only the attach action is checked here, and both readers must end.
		assertFalse(receiverFor(UsbManager.ACTION_USB_DEVICE_ATTACHED));
		assertStop(readers);
	}

	@Test
	public void convertByte2StringGivesTheHexDump()
	{
		// Each byte gives two lowercase hex digits and a space, the last byte included, so 0x0a
		// and 0xff give "0a ff ".
		assertEquals("0a ff ", SlickUSB2Serial.convertByte2String(new byte[] {0x0a, (byte)0xff}));
	}
}
