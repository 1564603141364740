/*
 * Immutable value holding an int image, a required non-null text and an int text colour, exposed
 * only through getters.
 */
package com.elvozo.guoransheng.bean;

import java.util.Objects;

public final class MemberStatusBean {
    private final int image;
    private final String text;
    private final int textColor;

    public MemberStatusBean(int image, String text, int textColor) {
        // A null text throws NullPointerException before any field is assigned.
        Objects.requireNonNull(text, "text");
        this.image = image;
        this.text = text;
        this.textColor = textColor;
    }

    public final int getImage() {
        return this.image;
    }

    public final String getText() {
        return this.text;
    }

    public final int getTextColor() {
        return this.textColor;
    }
}
