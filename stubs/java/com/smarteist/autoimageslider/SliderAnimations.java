// Stand-in for smarteist autoimageslider (not served here): page transition animations.
package com.smarteist.autoimageslider;

public enum SliderAnimations {
    SIMPLETRANSFORMATION
}
