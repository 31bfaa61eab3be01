/*
 * Tests the adapter calls an app makes after connecting, judged by what the chips see. Bytes sent
 * land on the chip's line, and bytes on the line reach the listener with the device id and without
 * FT232R status bytes. setCommSettings and sendBreak issue each chip's control requests, compared
 * in their "type request value index : data" hex form. The PL2303 tests walk every BaudRate
 * through the 7-byte line coding. The FTDI tests walk every BaudRate through the divisor and every
 * framing through the data word. Both check that repeating unchanged settings sends nothing.
 */
package zennotor.apps.usb2seriallib;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

import zennotor.apps.usb2seriallib.SlickUSB2Serial.BaudRate;
import zennotor.apps.usb2seriallib.SlickUSB2Serial.DataBits;
import zennotor.apps.usb2seriallib.SlickUSB2Serial.ParityOption;
import zennotor.apps.usb2seriallib.SlickUSB2Serial.StopBits;
import zennotor.apps.usb2seriallib.stubs.StandInAdapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class USB2SerialAdapterTest extends LibraryHarness
{
	private static void assertRequest(String expected, StandInAdapter.Request request)
	{
		// Request.toString gives the type, request, value and index in hex, then any OUT data
		// after a colon.
		assertEquals(expected, request.toString());
	}

	@Test
	public void sendDataPutsTheBytesOnTheLine()
	{
		// connectBoth puts the PL2303's adapter at index 0 and the FT232R's at index 1.
		USB2SerialAdapter[] adapters = connectBoth();
		adapters[0].sendData("to pl".getBytes(StandardCharsets.US_ASCII));
		adapters[1].sendData("to ft".getBytes(StandardCharsets.US_ASCII));
		assertEquals("to pl", new String(pl.takeFromLine(), StandardCharsets.US_ASCII));
		assertEquals("to ft", new String(ft.takeFromLine(), StandardCharsets.US_ASCII));
	}

	@Test
	public void bytesOnTheLineReachTheListenerWithTheDeviceId() throws InterruptedException
	{
		connectBoth();
		pl.putOnLine("from pl".getBytes(StandardCharsets.US_ASCII));
		// 1002 and 1003 are the device ids derived from /dev/bus/usb/001/002 and 001/003.
		assertEquals("1002:from pl", take());
		ft.putOnLine("from ft".getBytes(StandardCharsets.US_ASCII));
		assertEquals("1003:from ft", take());
	}

	@Test
	public void statusBytesOfEachFT232RPacketAreNotDelivered() throws InterruptedException
	{
		start(ft);
		autoConnect();
		// The empty array comes back as a read of the two status bytes only, and nothing may reach
		// the listener from it.
		ft.putOnLine(new byte[0]);
		ft.putOnLine(new byte[] {'x'});
		assertEquals("1003:x", take());

		//one read of two packets
		String line = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ!?";
		// 64 characters, but only 62 fit in a 64-byte packet after the status bytes. The read
		// therefore carries 62 and then 2, each part behind its own status pair, and both pairs
		// must be stripped.
		ft.putOnLine(line.getBytes(StandardCharsets.US_ASCII));
		assertEquals("1003:" + line, take());
	}

	@Test
	public void setCommSettingsSendsTheChipsRequestsAndTheGettersFollow()
	{
		USB2SerialAdapter[] adapters = connectBoth();
		// Counted after connecting, so requestsAfter leaves out the setup requests.
		int plSeen = pl.requests().size();
		int ftSeen = ft.requests().size();
		for(USB2SerialAdapter adapter : adapters)
		{
			adapter.setCommSettings(BaudRate.BAUD_19200, DataBits.DATA_7_BIT, ParityOption.PARITY_EVEN, StopBits.STOP_2_BIT);
			assertEquals(BaudRate.BAUD_19200, adapter.getBaudRate());
			assertEquals(DataBits.DATA_7_BIT, adapter.getDataBit());
			assertEquals(ParityOption.PARITY_EVEN, adapter.getParityOption());
			assertEquals(StopBits.STOP_2_BIT, adapter.getStopBit());
		}

		//the PL2303 gets the new rate with the old framing first, then the whole line coding
		List<StandInAdapter.Request> requests = requestsAfter(pl, plSeen);
		// Request 2 is counted but not pinned down.
		assertEquals(5, requests.size());
		// 00 4b 00 00 is 0x4B00 = 19200 little endian. It is followed by CDC stop, parity and data
		// codes: 00 00 08 is the old 8N1.
		assertRequest("21 20 0000 0000 : 00 4b 00 00 00 00 08", requests.get(0));
		// CDC SET_CONTROL_LINE_STATE with value 3, raising DTR and RTS.
		assertRequest("21 22 0003 0000", requests.get(1));
		// 02 02 07: two stop bits, even parity, 7 data bits.
		assertRequest("21 20 0000 0000 : 00 4b 00 00 02 02 07", requests.get(3));
		assertRequest("40 01 0000 0000", requests.get(4));

		//the FT232R gets the baud divisor and the data word
		requests = requestsAfter(ft, ftSeen);
		// 0x809c = 32924, the same divisor the next test expects for BAUD_19200.
		assertRequest("40 03 809c 0000", requests.get(0));
		// 7 | 2 << 8 | 2 << 11 = 0x1207 for 7 bits, even parity and two stop bits.
		assertRequest("40 04 1207 0000", requests.get(3));
	}

	@Test
	public void sendBreakHoldsTheBreakOnBothChipsAndReadingGoesOn() throws InterruptedException
	{
		USB2SerialAdapter[] adapters = connectBoth();
		StandInAdapter[] chips = {pl, ft};
		// The PL2303 uses CDC SEND_BREAK (0x23) with 0xffff to start and 0 to end. The FT232R sets
		// bit 14 of its 8N1 data word, 0x4008, and clears it again with 0x0008.
		String[][] expected = {{"21 23 ffff 0000", "21 23 0000 0000"}, {"40 04 4008 0000", "40 04 0008 0000"}};
		for(int i = 0; i < chips.length; i++)
		{
			int seen = chips[i].requests().size();
			long start = System.nanoTime();
			adapters[i].sendBreak(250);
			// sendBreak returns only after holding the break at least 250 ms.
			assertTrue(System.nanoTime() - start >= 250000000L);

			List<StandInAdapter.Request> requests = requestsAfter(chips[i], seen);
			assertEquals(2, requests.size());
			assertRequest(expected[i][0], requests.get(0));
			assertRequest(expected[i][1], requests.get(1));

			chips[i].putOnLine(new byte[] {'y'});
			assertEquals(adapters[i].getDeviceId() + ":y", take());
		}
	}

	/** The whole line coding of the PL2303's last settings change, the last but one request. */
	private byte[] lineCoding()
	{
		List<StandInAdapter.Request> requests = pl.requests();
		// size - 2, because after the 0x20 write a settings change ends with one more request, the
		// 40 01 vendor write.
		return requests.get(requests.size() - 2).data;
	}

	@Test
	public void prolificLineCodingForEachSettingAndNoneWhenUnchanged()
	{
		SlickUSB2Serial.setPollingInterval(0);
		start(pl);
		USB2SerialAdapter adapter = autoConnect();
		//the chip already holds 9600 8N1, so connecting wrote no line coding
		for(StandInAdapter.Request request : pl.requests())
			assertTrue(request.request != 0x20);

		// Indexed by BaudRate ordinal. The last two entries are raw 32-bit values with the top bit
		// set, compared byte for byte.
		int[] rates = {300, 600, 1200, 2400, 4800, 9600, 14400, 19200, 38400, 57600, 115200, 0x80000468, 0x800002D0};
		for(BaudRate baud : BaudRate.values())
		{
			adapter.setCommSettings(baud, DataBits.DATA_8_BIT, ParityOption.PARITY_NONE, StopBits.STOP_1_BIT);
			int rate = rates[baud.ordinal()];
			// The rate is little endian, so 9600 = 0x2580 gives 80 25 00 00, then 00 00 08 for one
			// stop bit, no parity and 8 bits.
			assertArrayEquals(new byte[] {(byte)rate, (byte)(rate >> 8), (byte)(rate >> 16), (byte)(rate >> 24), 0, 0, 8}, lineCoding());
		}

		adapter.setCommSettings(BaudRate.BAUD_460800, DataBits.DATA_7_BIT, ParityOption.PARITY_ODD, StopBits.STOP_2_BIT);
		// 0x800002D0 little endian, then two stop bits (2), odd parity (1) and 7 data bits.
		assertArrayEquals(new byte[] {(byte)0xD0, 0x02, 0x00, (byte)0x80, 2, 1, 7}, lineCoding());
		adapter.setCommSettings(BaudRate.BAUD_460800, DataBits.DATA_8_BIT, ParityOption.PARITY_EVEN, StopBits.STOP_1_BIT);
		assertArrayEquals(new byte[] {(byte)0xD0, 0x02, 0x00, (byte)0x80, 0, 2, 8}, lineCoding());

		int seen = pl.requests().size();
		adapter.setCommSettings(BaudRate.BAUD_460800, DataBits.DATA_8_BIT, ParityOption.PARITY_EVEN, StopBits.STOP_1_BIT);
		// Identical settings are compared against the last ones and no request goes out.
		assertEquals(seen, pl.requests().size());
	}

	@Test
	public void ftdiDivisorForEachRateAndDataWordForEachFraming()
	{
		SlickUSB2Serial.setPollingInterval(0);
		start(ft);
		USB2SerialAdapter adapter = autoConnect();

		// Indexed by BaudRate ordinal: 300 gives 10000 and 19200 gives 32924.
		int[] divisors = {10000, 5000, 2500, 1250, 625, 16696, 32976, 32924, 49230, 52, 26, 13, 16390};
		for(BaudRate baud : BaudRate.values())
		{
			int seen = ft.requests().size();
			adapter.setCommSettings(baud, DataBits.DATA_7_BIT, ParityOption.PARITY_NONE, StopBits.STOP_1_BIT);
			// The divisor is the value field of the first request of a change.
			assertEquals(divisors[baud.ordinal()], requestsAfter(ft, seen).get(0).value);
		}

		//data bits in the low byte, parity from bit 8, stop bits from bit 11 (2 for two)
		for(DataBits bits : DataBits.values())
			for(ParityOption parity : ParityOption.values())
				for(StopBits stop : StopBits.values())
				{
					int seen = ft.requests().size();
					adapter.setCommSettings(BaudRate.BAUD_300, bits, parity, stop);
					// For example, 8 bits, even parity and two stop bits give 8 | 2 << 8 | 2 << 11
					// = 0x1208.
					int word = (bits == DataBits.DATA_8_BIT ? 8 : 7) | parity.ordinal() << 8 | (stop.ordinal() * 2) << 11;
					// The data word is the fourth request of a change, the same place as the
					// 0x1207 check above.
					assertEquals(word, requestsAfter(ft, seen).get(3).value);
				}

		//unchanged settings send nothing
		int seen = ft.requests().size();
		// These are the settings the final pass of the loops left, so the repeat sends nothing.
		adapter.setCommSettings(BaudRate.BAUD_300, DataBits.DATA_8_BIT, ParityOption.PARITY_EVEN, StopBits.STOP_2_BIT);
		assertEquals(seen, ft.requests().size());
	}
}
