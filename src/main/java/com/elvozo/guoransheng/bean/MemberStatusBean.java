package com.elvozo.guoransheng.bean;

import s4.k_2;

/**
 * Immutable holder; every field is final and set once in the constructor.
 */
@k_2
public final class MemberStatusBean {
    private final int image;
    private final String text;
    private final int textColor;

    public MemberStatusBean(int image, String text, int textColor) {
        f5.k_2.e(text, "text");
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
