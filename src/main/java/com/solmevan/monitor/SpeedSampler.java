/*
 * Samples the byte count that UidTrafficParser reports for this process's uid on a dedicated
 * HandlerThread, passing each count and the elapsed milliseconds to NetworkQualityMonitor. acquire
 * and release must be paired. The first acquire posts BEGIN, which samples and reposts itself
 * every 1000 ms. The release that brings the count back to zero posts END, which takes a last
 * sample and cancels the queued BEGIN.
 */
package com.solmevan.monitor;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicInteger;

public class SpeedSampler {

	private final NetworkQualityMonitor monitor;
	private AtomicInteger activeCount;
	private HandlerThread thread;
	private Handler handler;

	private long lastSampleTime;

	private SpeedSampler(NetworkQualityMonitor monitor) {
		this.monitor = monitor;
		this.activeCount = new AtomicInteger();
		this.thread = new HandlerThread("ParseThread");
		this.thread.start();
		this.handler = new SampleHandler(this.thread.getLooper());
	}

	public static SpeedSampler getInstance() {
		return InstanceHolder.INSTANCE;
	}

	private static class InstanceHolder {
		public static final SpeedSampler INSTANCE =
			new SpeedSampler(NetworkQualityMonitor.getInstance());
	}

	/**
	 * 通知监测流量
	 */
	public void acquire() {
		if (activeCount.getAndIncrement() == 0) {
			//开始抽样到达每秒不停的播报活动
			handler.sendEmptyMessage(SampleHandler.WHAT_BEGIN);
			// Marks the start of the first sample's interval.
			lastSampleTime = SystemClock.elapsedRealtime();
		}
	}

	public void release() {
		if (activeCount.decrementAndGet() == 0) {
			//停止抽样到达点
			handler.sendEmptyMessage(SampleHandler.WHAT_END);
		}
	}

	private class SampleHandler extends Handler {

		static final int WHAT_BEGIN = 1;
		static final int WHAT_END = 2;

		public SampleHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case WHAT_BEGIN: {
					sample();
					// Reposting keeps the one-second loop going until END removes it.
					sendEmptyMessageDelayed(WHAT_BEGIN, 1000);
					break;
				}
				case WHAT_END: {
					sample();
					// Removing the queued BEGIN ends the loop; a later first acquire starts it
					// again.
					removeMessages(WHAT_BEGIN);
					break;
				}
				default:
					throw new IllegalArgumentException("Unknown what=" + msg.what);
			}
		}

		private void sample() {
			// The monitor computes bytes divided by milliseconds times 8, so 250000 bytes over
			// 1000 ms gives 2000 kbps.
			long bytesInSample = UidTrafficParser.getInstance().parseBytesForUid(android.os.Process.myUid());
			synchronized (this) {
				long nowTime = SystemClock.elapsedRealtime();
				// -1 means no byte count could be read
				if (bytesInSample != -1L) {
					monitor.addSample(bytesInSample, nowTime - lastSampleTime);
				}
				// Updated even when the read fails, so each interval covers only the time since
				// the previous sample.
				lastSampleTime = nowTime;
			}
		}
	}
}
