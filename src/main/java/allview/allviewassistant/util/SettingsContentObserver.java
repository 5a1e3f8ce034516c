/*
 * Reacts to each content change it is told of by stopping the assistant's audio, with the reaction
 * chosen by the flowId given at construction.
 */
package allview.allviewassistant.util;

import allview.allviewassistant.services.NotificationService;
import allview.allviewassistant.services.ServiceReceiver;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

public class SettingsContentObserver extends ContentObserver {
    Context context;
    int previousVolume;
    int flowId;

    public SettingsContentObserver(Context c, Handler handler, int flowId) {
        super(handler);
        context = c;
        this.flowId = flowId;
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        previousVolume = audio.getStreamVolume(AudioManager.STREAM_RING);
    }

    @Override
    public boolean deliverSelfNotifications() {
        return super.deliverSelfNotifications();
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);

        // In flow 0, a change that ServiceReceiver flagged as its own is swallowed once by
        // clearing the flag. Any other change cancels everything and silences NotificationService.
        if(flowId == 0){
            if(ServiceReceiver.getWasVolumeChanged())
                ServiceReceiver.setWasVolumeChanged(false);
            else {
                ServiceReceiver.cancelEverything();
                NotificationService.shutUp();
            }
        }
        else {
            // Any other flowId cancels notifications on every change.
            NotificationService.cancelNotifications(true);
        }

    }

}
