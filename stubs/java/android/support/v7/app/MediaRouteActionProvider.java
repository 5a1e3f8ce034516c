// Stand-in for the support library's mediarouter-v7 (android.support.v7.app.
// MediaRouteActionProvider), which is not served: the Cast button of an action bar, usable as a
// menu item's actionProviderClass. Its button lists the known routes (see the MediaRouter
// stand-in) and selects the one tapped.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.view.ActionProvider;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.view.View;
import android.widget.ImageButton;

import java.util.List;

public class MediaRouteActionProvider extends ActionProvider {

    public MediaRouteActionProvider(Context context) {
        super(context);
    }

    /**
     * The selector is only null-checked and then dropped, so the dialog lists every known route;
     * in the support library the selector decides which routes its chooser offers.
     */
    public void setRouteSelector(MediaRouteSelector selector) {
        if (selector == null) {
            throw new IllegalArgumentException("selector must not be null");
        }
    }

    @Override
    public View onCreateActionView() {
        ImageButton button = new ImageButton(getContext());
        button.setImageResource(android.R.drawable.ic_menu_share);
        button.setContentDescription("Cast");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRoutes(v.getContext());
            }
        });
        return button;
    }

    private void showRoutes(Context context) {
        final MediaRouter router = MediaRouter.getInstance(context);
        final List<MediaRouter.RouteInfo> routes = router.getRoutes();
        String[] names = new String[routes.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = routes.get(i).getName();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle("Dispozitive");
        if (names.length == 0) {
            builder.setMessage("Niciun dispozitiv găsit");
        } else {
            builder.setItems(names, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    router.selectRoute(routes.get(which));
                }
            });
        }
        builder.show();
    }
}
