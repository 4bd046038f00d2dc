// Stand-in for Material Dialogs' DialogAction: the button a SingleButtonCallback was called for.
package com.afollestad.materialdialogs;

public enum DialogAction {
    POSITIVE
}
