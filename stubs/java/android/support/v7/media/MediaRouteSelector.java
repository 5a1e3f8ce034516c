// Stand-in for the support library's mediarouter-v7 (android.support.v7.media.MediaRouteSelector),
// which is not served: the control categories a MediaRouter client asks routes for.
package android.support.v7.media;

public final class MediaRouteSelector {

    private MediaRouteSelector() {
    }

    public static final class Builder {
        public Builder addControlCategory(String category) {
            if (category == null) {
                throw new IllegalArgumentException("category must not be null");
            }
            return this;
        }

        public MediaRouteSelector build() {
            return new MediaRouteSelector();
        }
    }
}
