package allview.allviewassistant.util;

import java.util.ArrayList;

/**
 * A contact matching the spoken name. name may hold <b> tags around the matched part, id is the
 * contact id and distance how far the name is from the search (smaller is better).
 */
public class MyContact {
    public String name;
    public ArrayList<String> phones;
    public int id;
    public int distance;

    public MyContact(String name, ArrayList<String> phones, int id, int distance) {
        this.name = name;
        this.phones = phones;
        this.id = id;
        this.distance = distance;
    }
}
