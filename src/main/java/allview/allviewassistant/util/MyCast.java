package allview.allviewassistant.util;

/**
 * A Cast route as listed in CastActivity. porecla is the nickname given by the user, "" if none.
 */
public class MyCast {
    public String name;
    public String id;
    public String porecla;

    public MyCast(String name, String id, String porecla) {
        this.name = name;
        this.id = id;
        this.porecla = porecla;
    }
}
