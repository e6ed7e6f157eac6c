package com.ixtalin.issue.renderer.enums;

/**
 * The colour classes given to epics that have no colour of their own.
 */
public enum EpicColorCssClass {
    EPIC_COLOR_1("epicColor1"),
    EPIC_COLOR_2("epicColor2"),
    EPIC_COLOR_3("epicColor3"),
    EPIC_COLOR_4("epicColor4"),
    EPIC_COLOR_5("epicColor5"),
    EPIC_COLOR_6("epicColor6"),
    EPIC_COLOR_7("epicColor7"),
    EPIC_COLOR_8("epicColor8");

    private final String cssClass;

    EpicColorCssClass(String cssClass) {
        this.cssClass = cssClass;
    }

    /** The same key always gets the same class; null gets "". */
    public static String getColorClass(String key) {
        if (key == null) {
            return "";
        }
        // floorMod keeps the index in 0 to 7 even for a negative hashCode: -3 gives 5, where %
        // would give -3.
        return values()[Math.floorMod(key.hashCode(), values().length)].cssClass;
    }
}
