/*
 * Fans out configuration changes, sent as CHANGE_ACTION broadcasts with "name" and "value" string
 * extras, to registered ConfigListener objects. One instance is created lazily, registered on the
 * application context, and receives only broadcasts from senders holding CONFIG_PERMISSION.
 * Listeners are held by weak references, so one stays registered only while something else keeps
 * it reachable; cleared references are pruned on each add, remove and delivery. Every access to
 * the list locks on ShareManager.class.
 */
package com.nortetia.flyme.tools.policy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ShareManager extends BroadcastReceiver {
    /**
     * 通知某个key的配置被改变
     */
    static public String CHANGE_ACTION="com.nortetia.flyme.tools.change";
    static private ShareManager instance;
    /**
     * 配置改变通知到注册的Listener,需要自定义权限保证安全。
     */
    static public String CONFIG_PERMISSION="com.nortetia.flyme.tools.CONFIG_CHANGE";
    /**
     * Guarded by the ShareManager.class lock, which callers of the private helpers must already
     * hold.
     */
    private List<WeakReference<ConfigListener>> listeners= new ArrayList<>();
    private ShareManager(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(CHANGE_ACTION);
        // The null scheduler delivers onReceive on the main thread of this process.
        context.registerReceiver(this,intentFilter, CONFIG_PERMISSION,null);
    }

    private boolean containsListener(ConfigListener listener){
        for(WeakReference<ConfigListener> it: listeners){
            ConfigListener target=it.get();
            // Matching uses equals, so two distinct listeners that are equal count as one entry.
            if(listener.equals(target)){
                return true;
            }
        }
        return false;
    }

    static public ShareManager getInstance(Context context){
       synchronized(ShareManager.class){
           if(instance==null){
               // The application context is kept instead of the caller's, so the registration does
               // not depend on the Activity or Service that first asked.
               instance=new ShareManager(context.getApplicationContext());
           }
       }
        return instance;
    }

    private void removeClearedListeners(){
        // Removal is done in a second pass because removing inside the for-each loop would throw
        // ConcurrentModificationException.
        List<WeakReference<ConfigListener>> clearedListeners= new ArrayList<>();
        // collect cleared listeners
        for(WeakReference<ConfigListener> it: listeners) {
            ConfigListener configListener = it.get();
            if(configListener==null){
                clearedListeners.add(it);
            }
        }
        // remove cleared listeners
        for(WeakReference<ConfigListener> it: clearedListeners) {
            listeners.remove(it);
        }
    }

    /**
     * 反注册配置的监听器，尽量不要使用次接口。此类内部会使用弱引用保存监听器对象
     */
    public void removeListener(ConfigListener listener){
        synchronized (ShareManager.class) {
            removeClearedListeners();
            for (WeakReference<ConfigListener> it : listeners) {
                ConfigListener configListener = it.get();
                if (configListener != null) {
                    if (listener.equals(configListener)) {
                        // The loop breaks right after removing, so the iterator never advances
                        // over the changed list.
                        listeners.remove(it);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(CHANGE_ACTION.equals(intent.getAction())){
            String key=intent.getStringExtra("name");
            String value=intent.getStringExtra("value");
            Log.d("ShareManager","receiver key="+key+",value="+value);
            synchronized(ShareManager.class){
                removeClearedListeners();
                // Listeners are copied first, so a callback that adds or removes a listener on
                // this thread, which the reentrant lock allows, does not change the list being
                // iterated.
                List<ConfigListener> snapshot = new ArrayList<ConfigListener>();
                for(WeakReference<ConfigListener> it: listeners){
                    ConfigListener target=it.get();
                   if(target!=null){
                       snapshot.add(target);
                   }
                }
                for(ConfigListener it : snapshot){
                    try {
                        it.onConfigChanged(context, key, value);
                    }catch (Throwable throwable){
                        throwable.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * 注册配置的监听器，此类内部会使用弱引用保存监听器对象
     */
    public void addListener(ConfigListener listener){
        synchronized(ShareManager.class) {
            removeClearedListeners();
           // Adding the same listener twice keeps one entry, so it is notified once per change.
           if(!containsListener(listener)) {
               listeners.add(new WeakReference<>(listener));
           }
        }
    }

    public interface ConfigListener{
        void onConfigChanged(Context context,String key,String value);
    }
}
