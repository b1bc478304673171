package com.dalvorio.imagebrowser;

/**
 * Callback fired with the position of a selected image; the parameter name is kept as declared.
 */
public interface ImageSelectListener {
    void select(int positon);
}
