// Stand-in for the material dialogs library's DialogAction: which button was pressed.
package com.afollestad.materialdialogs;

public enum b_2 {
    POSITIVE, NEUTRAL, NEGATIVE
}
