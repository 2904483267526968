/*
 * Holds int constants named after HwTextView themes and styles, each a literal; the dark, light
 * and translucent names sit beside their base widget and text-appearance entries.
 */
package app.ui.widget;

/**
 * hwtextview style
 */
public final class HwTextViewStyles {
    /**
     * The only Theme_ name here; every other constant is a Widget_ name.
     */
    public static final int Theme_Emui_HwTextView = 0x7f110116;

    public static final int Widget_Emui = 0x7f11016d;

    public static final int Widget_Emui_HwTextView = 0x7f110195;

    public static final int Widget_Emui_HwTextView_Dark = 0x7f110196;

    public static final int Widget_Emui_HwTextView_Light = 0x7f110197;

    public static final int Widget_Emui_HwTextView_TextAppearance = 0x7f110198;

    public static final int Widget_Emui_HwTextView_TextAppearance_Dark = 0x7f110199;

    public static final int Widget_Emui_HwTextView_TextAppearance_Translucent = 0x7f11019a;

    public static final int Widget_Emui_HwTextView_Translucent = 0x7f11019b;

}
