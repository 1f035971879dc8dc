package com.nortetia.flyme.tools;

/**
 * The same attribute arrays as {@link Attrs}, under the name ActionListPreference and
 * ActivityLinkItem read.
 */
public final class Res {
    private Res() {
    }

    public static class Styleable extends Attrs.Styleable {
    }
}
