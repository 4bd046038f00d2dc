// Stand-in for EasyRefreshLayout's LoadModel: how the layout loads more at the end of its list.
package com.ajguan.library;

public enum LoadModel {
    NONE, COMMON_MODEL, ADVANCE_MODEL
}
