/*
 * Base for a weather provider. It builds a URL from the city code and name, fetches it through
 * HttpRequest.Task, parses the body with the subclass's parseResponse, stores the result and
 * passes non-null results to registered listeners. The constructor fires the first request, so the
 * subclass's buildUrl and parseResponse run during construction. Listeners are held weakly, and
 * collected ones drop out on the next add, remove or notify; all list access is synchronized on
 * the list.
 */
package com.nortetia.flyme.weather.source;

import android.content.Context;
import android.util.Log;

import okhttp3.Call;
import com.nortetia.flyme.common.utils.NetworkUtils;
import com.nortetia.flyme.common.utils.StringUtils;
import com.nortetia.flyme.okhttp.callback.ResponseCallback;
import com.nortetia.flyme.okhttp.request.HttpRequest;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class WeatherSource {

    protected static String TAG = WeatherSource.class.getSimpleName();

    public interface WeatherListener {
        void onWeatherUpdated(Context context, WeatherInfo weather);
    }

    /**
     * Holder that parsers fill. toString uses localizedCity when it is non-empty, otherwise city.
     * As an inner class, each instance is tied to an enclosing WeatherSource.
     */
    public class WeatherInfo {
        public String city;
        public String localizedCity;
        public String temperature;
        public String weather;
        @Override
        public String toString() {
            if (StringUtils.isNotEmpty(localizedCity)) {
                return localizedCity + " " + temperature + " " + weather;
            } else {
                return city + " " + temperature + " " + weather;
            }
        }
    }

    private Context context;
    private String cityCode;
    private String cityName;
    /**
     * When true, requestWeather does nothing unless on Wi-Fi. It is false during construction, so
     * the constructor's request only checks that some network is available.
     */
    private boolean wifiOnly;
    /**
     * Latest parsed result, replaced on every successful response, even with null when parsing
     * fails.
     */
    private WeatherInfo weather;
    private final List<WeakReference<WeatherListener>> listeners = new ArrayList<WeakReference<WeatherListener>>();

    public WeatherSource(Context context, String cityCode, String cityName) {
        this.context = context;
        this.cityCode = cityCode;
        this.cityName = cityName;

        requestWeather();
    }

    protected abstract String buildUrl(String cityCode, String cityName);
    protected abstract WeatherInfo parseResponse(String result);

    public void requestWeather() {
        // Returns without any callback when offline, or when Wi-Fi is required but absent, so
        // listeners hear nothing.
        if (!NetworkUtils.isNetworkAvailable(context)
                || (wifiOnly && !NetworkUtils.isWifi(context))) {
            return;
        }

        HttpRequest.Task httpTask = new HttpRequest.Task();
        httpTask.setUrl(buildUrl(cityCode, cityName));
        httpTask.execute(new ResponseCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    // A null parse result is stored but not announced. A throwable from parsing is
                    // logged here; listener exceptions are caught inside notifyListeners.
                    weather = parseResponse(result);
                    Log.d(TAG, "mResult=" + weather);
                    if (weather != null) {
                        notifyListeners(weather);
                    }
                } catch (Throwable e) {
                    Log.d(TAG, "onError", e);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, Exception exception) {
                // Network failures are only logged, and listeners aren't told.
                Log.d(TAG, "onError", exception);
            }
        });
    }

    public void setWifiOnly(boolean wifiOnly) {
        this.wifiOnly = wifiOnly;
    }

    /**
     * Method to register a listener for weather events. 
     * 
     * @param listener Listener to add
     */
    public void addListener(WeatherListener listener) {
        synchronized (listeners) {
            // Pruning first keeps dead entries from building up; hasListener then rejects an equal
            // listener, so each listener is held at most once.
            removeClearedListeners();
            
            if (!hasListener(listener)) {
                listeners.add(new WeakReference<WeatherListener>(listener));
            }
        }
    }
    
    /**
     * Method to deregister a listener for weather events. 
     * 
     * @param listener Listener to remove
     */
    public void removeListener(WeatherListener listener) {
        synchronized (listeners) {
            removeClearedListeners();

            for(WeakReference<WeatherListener> weakRef : listeners) {
                WeatherListener weatherListener = weakRef.get();
                // The break right after remove is needed, because continuing the for-each after a
                // removal would throw ConcurrentModificationException. One removal suffices since
                // addListener rejects duplicates.
                if((weatherListener != null) && listener.equals(weatherListener)) {
                	listeners.remove(weakRef);
                    break;
                }
            }
        }
    }

    /**
     * Check to see if there is already a WeatherListener instance in the listeners list
     */
    private boolean hasListener(WeatherListener listener) {
        for(WeakReference<WeatherListener> weakRef : listeners) {
            // A cleared reference gives null, and equals(null) is false, so dead entries never
            // count as a match.
            if(listener.equals(weakRef.get())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects dead references first and removes them afterwards, since removing while iterating
     * would throw ConcurrentModificationException; every caller already holds the listeners lock.
     */
    private void removeClearedListeners() {
        ArrayList<WeakReference<WeatherListener>> toRemove = new ArrayList<WeakReference<WeatherListener>>();

        for(WeakReference<WeatherListener> weakRef : listeners) {
            if(weakRef.get() == null) {
                toRemove.add(weakRef);
            }
        }

        for(WeakReference<WeatherListener> weakRef : toRemove) {
            listeners.remove(weakRef);
        }
    }

    /**
     * Passes a parsed weather result to every listener that is still alive.
     * 
     * @param weather The parsed weather result.
     */
    private void notifyListeners(final WeatherInfo weather) {
        synchronized(listeners) {
            removeClearedListeners();

            // Copy to prevent concurrent modification exceptions
            List<WeatherListener> listenersCopy = new ArrayList<WeatherListener>();

            for(WeakReference<WeatherListener> weakRef : listeners) {
                WeatherListener listener = weakRef.get();
                if (listener != null) {
                    listenersCopy.add(listener);
                }
            }

            // Listeners run while the lock is still held, on whatever thread calls onSuccess. Each
            // listener's exception is logged so the remaining listeners still run.
            for(WeatherListener listener : listenersCopy) {
                try {
                    listener.onWeatherUpdated(context, weather);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
