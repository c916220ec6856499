/*
 * Handles connectivity-change broadcasts. When a network is available but Wi-Fi is not connected
 * and GIF playback is on, it turns playback off through GifSubjectImpl, which also stores the flag
 * and notifies observers. Every such broadcast also shows a toast with both network states.
 */
package com.soltera.pomaquy.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.soltera.pomaquy.Observers.GifSubjectImpl;
import com.soltera.pomaquy.control.ApiUrls;

public class NetReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        if("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())){

            if(ApiUrls.isNetworkAvailable(context)&&!ApiUrls.isWifiConnected(context)){

                // Checking first keeps setPlayGif from storing the flag and notifying observers
                // again when playback is already off.
                if(GifSubjectImpl.getInstance().isPlayGif()){
                    GifSubjectImpl.getInstance().setPlayGif(false);
                }

            }
            Toast.makeText(context," tree 网络发生变化:"+ApiUrls.isNetworkAvailable(context)+"  "+ApiUrls.isWifiConnected(context),Toast.LENGTH_SHORT).show();

        }
    }
}
