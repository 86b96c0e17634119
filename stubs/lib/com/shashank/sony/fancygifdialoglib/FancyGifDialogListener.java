// Stand-in for FancyGifDialog's button listener (no registry serves it).
package com.shashank.sony.fancygifdialoglib;

public interface FancyGifDialogListener {
    void OnClick();
}
