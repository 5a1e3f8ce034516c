/*
 * Holds a current x,y position, the original x,y position and a scroll direction code, all set
 * through the constructor.
 */
package allview.allviewassistant.activities;

class ScrollTracker {
    int x;
    int y;
    int x_original;
    int y_original;
    int scroll_direction;

    public ScrollTracker(int x, int y, int x_original, int y_original, int scroll_direction) {
        this.x = x;
        this.y = y;

        this.x_original = x_original;
        this.y_original = y_original;

        this.scroll_direction = scroll_direction;
    }
}
