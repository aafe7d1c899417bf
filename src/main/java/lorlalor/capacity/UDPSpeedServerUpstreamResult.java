/*
 * Records what the server receives for one upstream session: its random key, creation time and IP,
 * plus running totals. When store-all is set, it also keeps parallel per-slot arrays of arrival
 * offsets and byte counts, filled up to nTimesPos. getResultData turns the totals, a drop rate and
 * one page of those slots into a reply body.
 */
package lorlalor.capacity;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.SecureRandom;

public class UDPSpeedServerUpstreamResult {
	private static final SecureRandom RANDOM = new SecureRandom();

	public long lKey;
	public long lCreation;
	public String ip;
	public int nPackets;
	public boolean bStoreAll;

	public long lFirst;
	public long lLast;
	public long lBytes;
	public int nReceived;

	public int[] nTimes;
	public int[] nBytes;
	public int nTimesPos;

	public UDPSpeedServerUpstreamResult(String ip, int nPackets, boolean bStoreAll) {
		this.lKey = generateSID();
		this.lCreation = System.currentTimeMillis();
		this.ip = ip;
		this.nPackets = nPackets;
		this.bStoreAll = bStoreAll;
		this.nReceived = 0;

		if (bStoreAll) {
			nTimes = new int[nPackets];
			nBytes = new int[nPackets];
			// The value -1 means no slot is filled yet, and the first stored packet moves it to 0.
			nTimesPos = -1;
		}
	}

	private static long generateSID() {
		long lMask = 0;
		// The milliseconds within the current hour seed the mask. Each of the eight rounds XORs
		// the time's low byte into a random byte from 0 to 254 and shifts it in, so together they
		// fill all 64 bits.
		int nTime = (int) (System.currentTimeMillis() % (60 * 60 * 1000));
		for (int i = 0; i < 8; i++) {
			lMask <<= 8;
			lMask |= RANDOM.nextInt(255) ^ (nTime & 0xff);
			nTime >>= 4;
		}
		return lMask;
	}

	public byte[] getResultData(int nPage, int nPerPage) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream os = null;
		try {
			// write intro
			int nLen = Math.max(nTimesPos, 0);
			// nTimesPos is the last filled slot, so a positive time there counts it. For example,
			// nTimesPos 4 with nTimes[4] = 35 gives nLen 5.
			if (nTimes != null && nLen < nTimes.length && nTimes[nLen] > 0) // got packet for next timestep, add to data
			{
				nLen = Math.min(nTimes.length, nLen + 1);
			}

			// page info
			int nPages = nPerPage <= 0 ? 1 : (int) Math.ceil(((double) nLen) / nPerPage);
			int nCurPage = nPerPage <= 0 ? 0 : (nPerPage * nPage);

			os = new DataOutputStream(bos);
			os.writeLong(lLast - lFirst);
			os.writeLong(lBytes);
			// For example, with 1000 expected and 950 received, (50 * 10000) / 1000 = 500.
			os.writeShort((nPackets >= nReceived && nPackets > 0) ? (nPackets - nReceived) * 10000 / nPackets : 100000); // drop rate *
																																	// 10000
			os.writeByte(nPage);
			os.writeByte(nPages);
			os.writeInt(nLen);

			// write data
			os.writeInt(nCurPage);
			int nMaxPos = nPerPage <= 0 ? nLen : Math.min(nLen, nCurPage + nPerPage);
			for (int i = nCurPage; nTimes != null && i < nMaxPos; i++) {
				// write as time_millisec since creation, bytes received at that time
				os.writeInt(nTimes[i]); // milliseconds since creation
				os.writeInt(nBytes[i]); // bytes received for this part
			}
		} catch (IOException e) {
			return null;
		} finally {
			try {
				os.close();
			} catch (Exception e) {
			}
		}

		// return data
		return bos.toByteArray();
	}
}
