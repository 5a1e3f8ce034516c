/*
 * Supplies the Cast framework's options: the receiver application id comes from a string resource,
 * and both the media notification and the expanded controller open ProgramTvActivity.
 */
package allview.allviewassistant.util;

import allview.allviewassistant.R;
import allview.allviewassistant.activities.ProgramTvActivity;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.NotificationOptions;

import java.util.List;

public class CastOptionsProvider implements OptionsProvider {

    @Override
    public CastOptions getCastOptions(Context context) {
        // Tapping the media notification opens this activity.
        NotificationOptions notificationOptions = new NotificationOptions.Builder()
                .setTargetActivityClassName(ProgramTvActivity.class.getName())
                .build();

        CastMediaOptions mediaOptions = new CastMediaOptions.Builder()

                .setNotificationOptions(notificationOptions)
                .setExpandedControllerActivityClassName(ProgramTvActivity.class.getName())
                .build();

        // Changing the app_id string changes which receiver application the sessions launch.
        return new CastOptions.Builder()
                .setReceiverApplicationId(context.getString(R.string.app_id))
                .setCastMediaOptions(mediaOptions)
                .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // No session providers are added beyond the Cast one.
        return null;
    }
}
