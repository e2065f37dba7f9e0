package com.aldelin.lib.dialog;

/**
 * What the listeners of the picking dialogs (option, date and area dialogs) have in common: each
 * is told the user's choice.
 */
public interface OptionListener {
}
