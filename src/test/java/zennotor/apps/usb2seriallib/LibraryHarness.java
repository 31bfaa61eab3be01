/*
 * Base for the library's Robolectric tests. Before each test it makes a fresh PL2303 and FT232R,
 * and after it cleans the library up and resets the polling interval to 100 so one test's setting
 * doesn't reach the next. The listener callbacks push into blocking queues: connected adapters,
 * error codes, and received data as "deviceId:text". Tests plug chips in and initialize through
 * start, then bind through autoConnect, which idles the main looper so the permission answer is
 * handled before the queue is read. readerOf and assertStop watch the library's read threads
 * through what the chip recorded.
 */
package zennotor.apps.usb2seriallib;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbEndpoint;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import zennotor.apps.usb2seriallib.stubs.StandInAdapter;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the library as an app does, with the stand-in adapters of stubs/, and records what its
 * listeners hear.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LibraryHarness implements AdapterConnectionListener, USB2SerialAdapter.DataListener
{
	protected Context app;
	protected StandInAdapter pl;
	protected StandInAdapter ft;
	/**
	 * Non-blocking polls of these queues give null when nothing arrived, which tests use to assert
	 * that nothing was bound or delivered.
	 */
	protected final LinkedBlockingQueue<USB2SerialAdapter> connected = new LinkedBlockingQueue<USB2SerialAdapter>();
	protected final LinkedBlockingQueue<Integer> errors = new LinkedBlockingQueue<Integer>();
	protected final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();

	@Override
	public void onAdapterConnected(USB2SerialAdapter adapter)
	{
		adapter.setDataListener(this);
		connected.add(adapter);
	}

	@Override
	public void onAdapterConnectionError(int error, String strReason)
	{
		errors.add(error);
	}

	@Override
	public void onDataReceived(int deviceId, byte[] data)
	{
		received.add(deviceId + ":" + new String(data, StandardCharsets.US_ASCII));
	}

	@Before
	public void createChips()
	{
		app = RuntimeEnvironment.getApplication();
		pl = StandInAdapter.pl2303("/dev/bus/usb/001/002");
		ft = StandInAdapter.ft232r("/dev/bus/usb/001/003");
	}

	@After
	public void stopLibrary()
	{
		SlickUSB2Serial.cleanup(app);
		// setPollingInterval is static on SlickUSB2Serial, so a test that changes it would
		// otherwise pass it on to later tests.
		SlickUSB2Serial.setPollingInterval(100);
	}

	/** Plugs the chips in with permission, as they are when the app starts, then initializes. */
	protected void start(StandInAdapter... chips)
	{
		for(StandInAdapter chip : chips)
			chip.plugIn(app, true);
		SlickUSB2Serial.initialize(app);
	}

	/** Runs the main thread, where the library's receiver gets its broadcasts. */
	protected static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected USB2SerialAdapter autoConnect()
	{
		SlickUSB2Serial.autoConnect(this);
		idle();
		// Does not wait, so the result is null when nothing was bound by the time the main looper
		// went idle, for example after a denied permission.
		return connected.poll();
	}

	/** Starts with the PL2303 and the FT232R and autoConnects both: their adapters, in that order. */
	protected USB2SerialAdapter[] connectBoth()
	{
		start(pl, ft);
		USB2SerialAdapter a = autoConnect();
		USB2SerialAdapter b = autoConnect();
		// The binding order is not relied on. The PL2303 is put first by its vendor id 0x067B, so
		// index 0 is always pl and index 1 is ft.
		return (a.getVendorId() == 0x067B) ? new USB2SerialAdapter[] {a, b} : new USB2SerialAdapter[] {b, a};
	}

	protected String take() throws InterruptedException
	{
		// Gives null after five seconds without data, so a missing delivery fails the assertion
		// instead of blocking the test.
		return received.poll(5, TimeUnit.SECONDS);
	}

	/** The requests the chip got after the first skip of them. */
	protected static List<StandInAdapter.Request> requestsAfter(StandInAdapter chip, int skip)
	{
		List<StandInAdapter.Request> requests = chip.requests();
		// requests() already returns a copy, so this view stays fixed and later requests never
		// show up in it. A skip larger than the list size throws.
		return requests.subList(skip, requests.size());
	}

	protected static UsbEndpoint bulk(int address)
	{
		// Same shape as the chips' own bulk endpoints: 64-byte packets and interval 0.
		return new UsbEndpoint(address, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
	}

	/** The chip's reader, once it has read. */
	protected static Thread readerOf(StandInAdapter chip) throws InterruptedException
	{
		// Up to 300 waits of 10 ms, about three seconds, for the first bulk IN read. It returns
		// null if no read happened by then.
		for(int i = 0; i < 300 && chip.reader() == null; i++)
			Thread.sleep(10);
		return chip.reader();
	}

	/** Each reader ends once its current read returns. */
	protected static void assertStop(Thread... readers) throws InterruptedException
	{
		for(Thread reader : readers)
		{
			// Each reader gets up to three seconds to finish. One still alive after that fails the
			// test.
			reader.join(3000);
			assertFalse(reader.isAlive());
		}
	}
}
