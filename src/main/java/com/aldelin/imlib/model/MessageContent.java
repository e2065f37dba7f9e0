/*
 * Abstract Parcelable base that Message holds as content and restores by its concrete class name.
 */
package com.aldelin.imlib.model;

import android.os.Parcelable;

public abstract class MessageContent implements Parcelable {
    protected MessageContent() {

    }
}
