/*
 * Pairs a timestamp with an alarm id in a small package-private holder.
 */
package allview.allviewassistant.skills;

class FirstAlarm {
    long timestamp;
    String alarm_id;

    FirstAlarm(long timestamp, String alarm_id) {
        this.timestamp = timestamp;
        this.alarm_id = alarm_id;
    }
}
