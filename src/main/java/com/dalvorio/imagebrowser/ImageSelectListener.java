package com.dalvorio.imagebrowser;

/**
 * Callback fired with the position of a selected image.
 */
public interface ImageSelectListener {
    void select(int positon);
}
