/*
 * Gives integer identifiers for one theme and eight widget styles: the base Widget_Emui, a
 * HwProgressIndicator style, and Large, Middle and Small variants in Dark and Light. In each pair,
 * Dark's id is one below Light's.
 */
package ui.progressindicator.res;

public final class StyleIds {
    public static final int Theme_Emui_HwProgressIndicator = 2131820821;

    public static final int Widget_Emui = 2131820909;

    public static final int Widget_Emui_HwProgressIndicator = 2131820942;

    public static final int Widget_Emui_HwProgressIndicator_Large_Dark = 2131820943;

    public static final int Widget_Emui_HwProgressIndicator_Large_Light = 2131820944;

    public static final int Widget_Emui_HwProgressIndicator_Middle_Dark = 2131820945;

    public static final int Widget_Emui_HwProgressIndicator_Middle_Light = 2131820946;

    public static final int Widget_Emui_HwProgressIndicator_Small_Dark = 2131820947;

    public static final int Widget_Emui_HwProgressIndicator_Small_Light = 2131820948;
}
