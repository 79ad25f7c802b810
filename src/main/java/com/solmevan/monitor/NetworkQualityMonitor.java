package com.solmevan.monitor;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Keeps a smoothed download bitrate and derives a {@link NetworkQuality} from it.
 * A new quality only becomes current after it has held for several consecutive samples.
 */
public class NetworkQualityMonitor {

	private ExponentialAverage averager = new ExponentialAverage(0.05);
	private volatile boolean pendingChange = false;
	private AtomicReference<NetworkQuality> candidateQuality;
	private AtomicReference<NetworkQuality> currentQuality = new AtomicReference<NetworkQuality>(
			NetworkQuality.UNKNOWN);
	private int stableCount;
	private ArrayList<QualityListener> listeners = new ArrayList<QualityListener>();

	private NetworkQualityMonitor() {
	}

	private static class InstanceHolder {
		public static final NetworkQualityMonitor INSTANCE = new NetworkQualityMonitor();
	}

	/**
	 * 获取格式质量监测器的实例
	 *
	 * @return 获取指定的实例
	 */
	public static NetworkQualityMonitor getInstance() {
		return InstanceHolder.INSTANCE;
	}

	/**
	 * 生成一个比特流比率的参考样本用于跟进格式质
	 *
	 * @param byteCount 比特流的字节数
	 * @param interval  比特流速率计算的时间间隔（单位：毫秒）
	 */
	public synchronized void addSample(long byteCount, long interval) {
		// Samples without elapsed time or with a very low bitrate are ignored.
		if (interval == 0) {
			// We can't get a meaningful bitrate when this happens, so we just drop the sample.
			return;
		} else {
			double bitrate = (byteCount * 1.0 / (interval)) * 8;
			if (bitrate < 10) // 10kbps
			{
				return;
			}
		}
		averager.addMeasurement((byteCount * 1.0 / interval) * 8);
		if (pendingChange) {
			// A quality change is pending; count how long it holds
			stableCount++;
			if (getQuality() != candidateQuality.get()) {
				//原始质量跳动或者冲击的话请重置
				pendingChange = false;
				stableCount = 1;
			}
			if (stableCount >= 5) {
				//监测到5次质量变化
				//播报质量变化
				pendingChange = false;
				stableCount = 1;
				currentQuality.set(candidateQuality.get());
				notifyListeners();
			}
		} else {
			// this is the normal case -- no quality change is yet detected
			if (currentQuality.get() != getQuality()) {
				//在数据传送率稳定之后可能改变了网络质量，所以得保障监测系统不能
				//因为数据流的冲击而受扰
				pendingChange = true;
				candidateQuality = new AtomicReference<NetworkQuality>(getQuality());
			}
		}
	}

	/**
	 * Returns the network quality of the current smoothed bitrate.
	 * <p/>
	 * 返回目前网络质量样本最新的数据
	 */
	public synchronized NetworkQuality getQuality() {
		if (averager == null) {
			return NetworkQuality.UNKNOWN;
		}
		double smoothed = averager.getAverage();
		return classify(smoothed);
	}

	private NetworkQuality classify(double bitrate) {
		if (bitrate < 0) {
			return NetworkQuality.UNKNOWN;
		} else if (bitrate < 150) {
			return NetworkQuality.POOR;//贫瘠
		} else if (bitrate < 550) {
			return NetworkQuality.MODERATE;//适度
		} else if (bitrate < 2000) {
			return NetworkQuality.GOOD;
		} else {
			return NetworkQuality.EXCELLENT;
		}
	}

	/**
	 * Returns the most recent sampled network bit rate in kilobits per second.
	 * <p/>
	 * 返回K/s单位的最新比特流速率
	 */
	public synchronized double getKbps() {
		if (averager == null) {
			return -1;
		}
		return averager.getAverage();
	}

	public interface QualityListener {
		void onQualityChanged(NetworkQuality newQuality);
	}

	/**
	 * Adds a listener that is told each time a new quality becomes current.
	 */
	public synchronized void register(QualityListener listener) {
		listeners.add(listener);
	}

	private void notifyListeners() {
		for (int i = 0, size = listeners.size(); i < size; i++) {
			listeners.get(i).onQualityChanged(currentQuality.get());
		}
	}

}
