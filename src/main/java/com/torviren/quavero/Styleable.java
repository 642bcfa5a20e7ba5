package com.torviren.quavero;

/**
 * The attribute arrays that the views read by index, as R.styleable holds them (values/attrs_ui.xml
 * lists each array's attributes in index order). AlertDialog is the support library's.
 */
public class Styleable {
    public static final int[] HoloCircularProgressBar = R.styleable.HoloCircularProgressBar;
    public static final int[] CircularSummary = R.styleable.CircularSummary;
    public static final int[] SummaryView = R.styleable.SummaryView;
    public static final int[] DayNightCircle = R.styleable.DayNightCircle;
    public static final int[] DayNightSummary = R.styleable.DayNightSummary;
    public static final int[] QuaveRoTextViewStyle = R.styleable.QuaveRoTextViewStyle;
    public static final int[] Progress = R.styleable.Progress;
    public static final int[] ShadowableLinearLayout = R.styleable.ShadowableLinearLayout;
    public static final int[] AlertDialog = R.styleable.AlertDialog;
}
