package com.example.util;

public enum MenuState {
    /**
     * HIDING and SHOWING sit between the resting states HIDDEN and SHOWN.
     */
    HIDING, //正在隐藏
    HIDDEN,//已经隐藏
    SHOWING,//正在显示
    SHOWN//已经显示
}
