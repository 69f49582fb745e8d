package zaltara.piechartmaker;

/**
 * Holds fixed integer arrays, one per name, as public constants; nothing here computes or checks
 * their values. Code that reads an array by position depends on the order of its entries. Only the
 * references are final, so the elements can still be written, and every reader sees the same
 * contents.
 */
public final class DrawableIds {

    public static final int fabAttrs [] = {
            2130837639,
    };

    /**
     * Its single value is also the first entry of textEditorAttrs.
     */
    public static final int valuePickerAttrs [] = {
            16842901,
    };

    public static final int buttonColorAttrs [] = {
            2130837814,
    };

    public static final int itemAttrs [] = {
            2130837777,
            2130837798,
    };

    public static final int googleLinkAttrs [] = {
            2130837611,
            2130837612,
            2130837658,
    };

    public static final int labelAttrs [] = {
            2130837545,
            2130837732,
            2130837733,
            2130837734,
    };

    public static final int numberAttrs [] = {
            2130837579,
            2130837580,
            2130837583,
            2130837698,
            2130837702,
            2130837748,
            2130837815,
    };

    public static final int switcherAttrs [] = {
            2130837747,
            2130837816,
            2130837817,
    };

    public static final int toggleAttrs [] = {
            2130837667,
            2130837804,
    };

    public static final int textEditorAttrs [] = {
            16842901,
            2130837546,
            2130837636,
            2130837767,
    };

    public static final int sliderAttrs [] = {
            2130837697,
            2130837701,
            2130837744,
            2130837803,
    };

    public static final int titleViewAttrs [] = {
            2130837563,
            2130837662,
            2130837791,
            2130837802,
    };
}
