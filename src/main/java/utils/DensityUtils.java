package utils;

//Screen scale values, set once by PieChartMakerApplication
public class DensityUtils {
    public static float density, scaledDensity;

    //Converts density independent pixels to pixels
    public static float dpToPx(float dp) {
        return dp * density;
    }

    //Converts pixels to scaled pixels, for TextView.setTextSize
    public static float pxToSp(float px) {
        return px / scaledDensity;
    }
}
