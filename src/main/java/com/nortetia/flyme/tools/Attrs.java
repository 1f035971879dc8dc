package com.nortetia.flyme.tools;

/**
 * The custom views' and preferences' attribute arrays (res/values/settings.xml), under the names
 * their readers use: Attrs.Styleable and Attrs.styleable are one holder.
 */
public final class Attrs {
    private Attrs() {
    }

    public static class Styleable {
        public static final int[] ActionListPreference = R.styleable.ActionListPreference;
        public static final int[] ActivityLinkItem = R.styleable.ActivityLinkItem;
        public static final int[] IconPreference = R.styleable.IconPreference;
        public static final int[] LoadingView = R.styleable.LoadingView;
        public static final int[] RoundProgressBar = R.styleable.RoundProgressBar;
        public static final int[] SeekBarPreference = R.styleable.SeekBarPreference;
        public static final int[] SegmentedGroup = R.styleable.SegmentedGroup;
    }

    public static class styleable extends Styleable {
    }
}
