/*
 * Holds the data of one received notification: source package, title, text, subtext, actions,
 * timestamp and its canceled and read flags, all set once in the constructor. Only the canceled
 * flag can change afterwards, through its setter; the other values are read through getters.
 */
package allview.allviewassistant.services;

import android.app.Notification;

/**
 * O notificare primita de NotificationService si pusa in coada de citire.
 * Titlul, textul si subtextul vin din extras "android.title", "android.text" si
 * "android.subText" si pot fi null.
 */
public class NewNotification {

    private int id;
    private String packageName;
    private String title;
    private String text;
    private String subtext;
    /**
     * The array passed in is stored as is, so the caller and this object share it.
     */
    private Notification.Action[] actions;
    private long timestamp;
    private boolean wasCanceled;
    private boolean wasRead;

    public NewNotification(int id, String packageName, String title, String text, String subtext, Notification.Action[] actions, long timestamp, boolean wasCanceled, boolean wasRead) {
        this.id = id;
        this.packageName = packageName;
        this.title = title;
        this.text = text;
        this.subtext = subtext;
        this.actions = actions;
        this.timestamp = timestamp;
        this.wasCanceled = wasCanceled;
        this.wasRead = wasRead;
    }

    public int getId() {
        return id;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getSubtext() {
        return subtext;
    }

    public Notification.Action[] getActions() {
        return actions;
    }

    /**
     * The only setter, letting the queue mark an entry as canceled after it was created.
     */
    public void setWasCanceled(boolean wasCanceled) {
        this.wasCanceled = wasCanceled;
    }
}
