/*
 * Holds a contact's name, phone number and timestamp plus two boolean states; only the timestamp
 * and the two states have setters.
 */
package allview.allviewassistant.util;

public class DateContact {

    String name, phoneNumber;
    long timestamp;
    boolean initialState;
    boolean secondaryState;

    /**
     * Same as the five-argument constructor with both states set to false.
     */
    public DateContact(String name, String phoneNumber, long timestamp){
        this.timestamp = timestamp;
        this.name = name;
        this.phoneNumber = phoneNumber;
        this.initialState = false;
        this.secondaryState = false;
    }

    /**
     * Sets both states directly, for callers that already know them.
     */
    public DateContact(String name, String phoneNumber, long timestamp, boolean initialState, boolean secondaryState){
        this.timestamp = timestamp;
        this.name = name;
        this.phoneNumber = phoneNumber;
        this.initialState = initialState;
        this.secondaryState = secondaryState;
    }


    public String getName(){
        return name;
    }

    public String getPhoneNumber(){
        return phoneNumber;
    }

    public long getTimestamp(){
        return timestamp;
    }

    public boolean getInitialState(){
        return initialState;
    }

    public boolean getSecondaryState(){
        return secondaryState;
    }

    public void setTimestamp(long time){
        timestamp = time;
    }

    public void setInitialState(boolean state){
        initialState = state;
    }

    public void setSecondaryState(boolean state){
        secondaryState = state;
    }
}
