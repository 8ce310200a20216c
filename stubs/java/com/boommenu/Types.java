// Stand-in for the BoomMenu widget (package com.boommenu, not served by Maven Central): the kinds
// of sub-button, opening style and placement the dashboard asks for.
package com.boommenu;

public class Types {
    public enum ButtonType { CIRCLE }

    public enum BoomType { HORIZONTAL_THROW }

    public enum PlaceType { CIRCLE_6_1 }
}
