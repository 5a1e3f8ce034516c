/*
 * Pairs a name string with an integer distance and holds data only.
 */
package allview.allviewassistant.activities;

class CheckResponse {
    String formated_name;
    int distance;

    public CheckResponse(String formated_name, int distance) {
        this.formated_name = formated_name;
        this.distance = distance;
    }
}
