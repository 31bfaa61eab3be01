/*
 * Runs the library end to end under Robolectric with a PL2303 and an FT232R plugged in. The run
 * initializes and calls autoConnect once per chip, idling the main looper each time so the
 * permission answer reaches the library. Each bound adapter arrives through onAdapterConnected.
 * For every adapter the run sets 115200 8N1 and sends a line, then reads what reached the chip. It
 * then puts a reply on the chip's line and waits for it in the queue that onDataReceived fills.
 * Last it sends a break and prints the settings and every control request the chip saw, and
 * cleanup ends the run.
 */
package zennotor.apps.usb2seriallib.example;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import zennotor.apps.usb2seriallib.AdapterConnectionListener;
import zennotor.apps.usb2seriallib.SlickUSB2Serial;
import zennotor.apps.usb2seriallib.USB2SerialAdapter;
import zennotor.apps.usb2seriallib.stubs.StandInAdapter;

import static org.robolectric.Shadows.shadowOf;

/******************************************************************************
* The library as an app uses it, run under Robolectric with the stand-in
* adapters of stubs/ plugged in: a PL2303 and an FT232R.
*
/*****************************************************************************/
@RunWith(RobolectricTestRunner.class)
public class Example implements AdapterConnectionListener, USB2SerialAdapter.DataListener
{
	/**
	 * Filled in binding order and read only after the connect loop, so entries are matched to
	 * chips by vendor id rather than by position.
	 */
	private final List<USB2SerialAdapter> mAdapters = new ArrayList<USB2SerialAdapter>();
	/**
	 * Blocking so the test thread can wait, with a timeout, for data that comes in through
	 * onDataReceived.
	 */
	private final LinkedBlockingQueue<String> mReceived = new LinkedBlockingQueue<String>();

	@Override
	public void onAdapterConnected(USB2SerialAdapter adapter)
	{
		adapter.setDataListener(this);
		mAdapters.add(adapter);
	}

	@Override
	public void onAdapterConnectionError(int error, String strReason)
	{
		System.out.println("connection error " + error + ": " + strReason);
	}

	@Override
	public void onDataReceived(int deviceId, byte[] data)
	{
		// The device id comes from the bus path, so the PL2303 at /dev/bus/usb/001/002 shows as
		// "1002: OK".
		mReceived.add(deviceId + ": " + new String(data, StandardCharsets.US_ASCII));
	}

	@Test
	public void run() throws InterruptedException
	{
		Context context = RuntimeEnvironment.getApplication();
		StandInAdapter[] chips = {StandInAdapter.pl2303("/dev/bus/usb/001/002"),
				StandInAdapter.ft232r("/dev/bus/usb/001/003")};

		//the adapters are plugged in when the app starts
		for(StandInAdapter chip : chips)
			chip.plugIn(context, true);

		SlickUSB2Serial.initialize(context);
		// One autoConnect per chip, because each call is followed by one binding. The idle
		// delivers the permission broadcast before the next call.
		for(int i = 0; i < chips.length; i++)
		{
			SlickUSB2Serial.autoConnect(this);
			//the permission reply arrives on the main thread
			shadowOf(context.getMainLooper()).idle();
		}

		for(USB2SerialAdapter adapter : mAdapters)
		{
			// 0x0403 is the vendor id that StandInAdapter.ft232r builds, and any other adapter is
			// taken as the PL2303.
			StandInAdapter chip = (adapter.getVendorId() == 0x0403) ? chips[1] : chips[0];
			System.out.printf("adapter %d (%04X:%04X)%n", adapter.getDeviceId(), adapter.getVendorId(), adapter.getProductId());

			adapter.setCommSettings(SlickUSB2Serial.BaudRate.BAUD_115200, SlickUSB2Serial.DataBits.DATA_8_BIT,
					SlickUSB2Serial.ParityOption.PARITY_NONE, SlickUSB2Serial.StopBits.STOP_1_BIT);
			adapter.sendData("AT\r\n".getBytes(StandardCharsets.US_ASCII));
			// takeFromLine drains everything written to this chip so far, and trim drops the CR LF
			// before printing.
			System.out.println("  onto the line: " + new String(chip.takeFromLine(), StandardCharsets.US_ASCII).trim());

			chip.putOnLine("OK".getBytes(StandardCharsets.US_ASCII));
			// poll gives null after five seconds without data, which prints as "received from
			// null" rather than hanging.
			System.out.println("  received from " + mReceived.poll(5, TimeUnit.SECONDS));

			// Returns only after the break has been held for at least 250 ms.
			adapter.sendBreak(250);
			System.out.println("  settings: " + adapter.getBaudRate() + " " + adapter.getDataBit() + " "
					+ adapter.getParityOption() + " " + adapter.getStopBit());
			System.out.println("  requests the chip got:");
			// The list holds the setup requests sent while connecting as well as those from this
			// loop.
			for(StandInAdapter.Request request : chip.requests())
				System.out.println("    " + request);
		}

		// Stops every reader thread and unregisters the library's plug receivers, so nothing
		// outlives the run.
		SlickUSB2Serial.cleanup(context);
	}
}
