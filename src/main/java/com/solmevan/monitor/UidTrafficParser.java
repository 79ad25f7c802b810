package com.solmevan.monitor;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the kernel's per-uid traffic counters: a header line, then rows of
 * "idx iface acct_tag_hex uid_tag_int cnt_set rx_bytes rx_packets tx_bytes ...".
 */
public class UidTrafficParser {

	static String statsPath = "/proc/net/xt_qtaguid/stats";

	private final LineReader reader = new LineReader();
	private final byte[] line = new byte[512];
	private long previousBytes = -1;

	private UidTrafficParser() {
	}

	public static UidTrafficParser getInstance() {
		return InstanceHolder.INSTANCE;
	}

	private static class InstanceHolder {
		public static final UidTrafficParser INSTANCE = new UidTrafficParser();
	}

	/**
	 * Returns the bytes received by the uid's untagged rows since the previous call, or -1 when the
	 * file can't be read or there is no previous reading.
	 */
	public synchronized long parseBytesForUid(int uid) {
		long received = 0;
		try {
			FileInputStream stream = new FileInputStream(statsPath);
			try {
				reader.attach(stream);
				reader.skipLine();
				int length;
				while ((length = reader.readLine(line)) != -1) {
					if (length == line.length) {
						reader.skipLine();
					}
					String[] fields = new String(line, 0, length).trim().split("\\s+");
					if (fields.length > 5 && fields[2].equals("0x0") && fields[3].equals(Integer.toString(uid))) {
						received += Long.parseLong(fields[5]);
					}
				}
			} finally {
				stream.close();
			}
		} catch (IOException e) {
			return -1;
		}
		long bytes = previousBytes < 0 ? -1 : received - previousBytes;
		previousBytes = received;
		return bytes;
	}
}
