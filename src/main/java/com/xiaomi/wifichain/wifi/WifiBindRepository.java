/*
 * Loads the current network's bound info and the account's own binding through ApiRequests.
 * Results go both to an optional constructor listener and to an optional per-call LoadCallback.
 * Two flags allow one in-flight load of each kind, and the last fetched account binding is kept in
 * cachedBound.
 */
package com.xiaomi.wifichain.wifi;

import android.text.TextUtils;

import com.xiaomi.wifichain.common.api.ApiCallbacks;
import com.xiaomi.wifichain.common.api.ApiError;
import com.xiaomi.wifichain.common.api.ApiRequests;
import com.xiaomi.wifichain.common.api.model.Wifi;
import com.xiaomi.wifichain.common.util.ToastUtil;

public class WifiBindRepository {
	private WifiBindListener listener = null;
	private Wifi.MyBound cachedBound = null;
	/**
	 * While a flag is set, a further call of that kind returns at once and its callback is never
	 * invoked.
	 */
	private boolean boundLoading;
	private boolean infoLoading;
	private boolean mockMode = false;

	public WifiBindRepository(WifiBindListener wifiBindListener) {
		listener = wifiBindListener;
	}

	public void loadMyBound() {
		loadMyBound(true);
	}

	public void loadBoundInfo(String ssid, String bssid) {
		loadBoundInfo(ssid, bssid, null);
	}

	/**
	 * An empty ssid or bssid is reported as an error with code -1 without any request, and the
	 * flag is cleared so a later call can proceed.
	 */
	public void loadBoundInfo(final String ssid, final String bssid, final LoadCallback<Wifi.BoundInfo> callback) {
		if (!infoLoading) {
			infoLoading = true;
			if (mockMode) {
				Wifi.BoundInfo boundInfo = new Wifi.BoundInfo();
				boundInfo.bssid = "1";
				boundInfo.owner = "130****0000";
				boundInfo.ssid = "DemoNet";
				boundInfo.bound = false;
				if (listener != null) {
					listener.onBoundInfoLoaded(boundInfo);
				}
				infoLoading = false;
				if (callback != null) {
					callback.onSuccess(boundInfo);
				}
			} else if (!TextUtils.isEmpty(ssid) && !TextUtils.isEmpty(bssid)) {
				ApiRequests.requestBoundInfo(ssid, bssid, new ApiCallbacks.Callback<Wifi.BoundInfo>() {
					@Override
					public void onSuccess(Wifi.BoundInfo data) {
						// Stamping the requested ids lets a caller compare the result with the
						// network it asked about, as WifiBindDialogView's isSameValue check does.
						data.ssid = ssid;
						data.bssid = bssid;
						// Cleared first, as on the error path, so the listener can start a new load.
						infoLoading = false;
						if (listener != null) {
							listener.onBoundInfoLoaded(data);
						}
						if (callback != null) {
							callback.onSuccess(data);
						}
					}

					@Override
					public void onError(ApiError error) {
						infoLoading = false;
						if (callback != null) {
							callback.onError(error);
						} else {
							ToastUtil.show(error.getMessage());
						}
					}
				});
			} else {
				infoLoading = false;
				if (callback != null) {
					callback.onError(new ApiError(-1, "无法获取当前WiFi信息"));
				}
			}
		}
	}

	public void loadMyBound(boolean isLoadRemote) {
		loadMyBound(isLoadRemote, null);
	}

	/**
	 * Outside mock mode, a request is made whatever ignoreCache says, and its result replaces
	 * cachedBound before the callback and then the listener see it.
	 */
	public void loadMyBound(final boolean ignoreCache, final LoadCallback<Wifi.MyBound> callback) {
		if (!boundLoading) {
			boundLoading = true;
			if (mockMode) {
				if (ignoreCache || cachedBound == null) {
					Wifi.MyBound myBound = new Wifi.MyBound();
					myBound.phone = "130****0000";
					myBound.ssid = "DemoNet";
					myBound.hasBound = false;
					myBound.lastConnectTime = System.currentTimeMillis() - 100000000L;
					myBound.deviceCount = 5;
					myBound.growthFactor = 240;
					cachedBound = myBound;
					boundLoading = false;
					if (callback != null) {
						callback.onSuccess(myBound);
					}
					if (listener != null) {
						listener.onMyBoundLoaded(myBound);
					}
				} else {
					if (listener != null) {
						listener.onMyBoundLoaded(cachedBound);
					}
					boundLoading = false;
				}
			} else {
				ApiRequests.requestMyBound(new ApiCallbacks.Callback<Wifi.MyBound>() {
					@Override
					public void onError(ApiError error) {
						boundLoading = false;
						// With a callback, the callback handles the error; without one, its
						// message is shown as a toast.
						if (callback != null) {
							callback.onError(error);
						} else {
							ToastUtil.show(error.getMessage());
						}
					}

					@Override
					public void onSuccess(Wifi.MyBound data) {
						cachedBound = data;
						boundLoading = false;
						if (callback != null) {
							callback.onSuccess(cachedBound);
						}
						if (listener != null) {
							listener.onMyBoundLoaded(cachedBound);
						}
					}
				});
			}
		}
	}

	public interface LoadCallback<T> {
		void onError(ApiError apiError);

		void onSuccess(T t);
	}
}
