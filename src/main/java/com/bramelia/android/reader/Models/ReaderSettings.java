/*
 * Holds one reader's typography and theme choices as integer codes and converts them to text-align
 * keywords, font family names, spacing text and colors; an unset or unknown code gives null so
 * that style can be left out.
 */
package com.bramelia.android.reader.Models;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.bramelia.android.R;

import app.util.PreferenceUtils;

public class ReaderSettings {


    public int fontFace;
    public int textAlign;
    public int fontSize;
    public int theme;
    public float lineSpacing;
    public boolean scrollPage;

    /**
     * scrollPage is unboxed on assignment, so passing null throws NullPointerException.
     */
    public ReaderSettings(int fontFace, int textAlign, int fontSize, int theme, float lineSpacing, Boolean scrollPage) {
        this.fontFace = fontFace;
        this.textAlign = textAlign;
        this.fontSize = fontSize;
        this.theme = theme;
        this.lineSpacing = lineSpacing;
        this.scrollPage = scrollPage;
    }

    @Nullable
    public String getTextAlignName() {
        // Code 0, the stored default, has no case and returns null, leaving alignment unset.
        switch (textAlign) {
            case 1:
                return "justify";
            case 2:
                return "left";
            case 3:
                return "right";
            case 4:
                return "center";
            default:
                return null;
        }
    }

    @Nullable
    public String getFontFamilyName() {
        // Codes 0 to 8 each name one family; 0, the value EpubBook returns when nothing is stored,
        // maps to Athelas.
        switch (fontFace) {
            case 5:
                return "San Francisco";
            case 4:
                return "Palatino";
            case 0:
                return "Athelas";
            case 2:
                return "Georgia";
            case 1:
                return "Charter";
            case 8:
                return "Times New Roman";
            case 3:
                return "Iowan";
            case 7:
                return "Seravek";
            case 6:
                return "New York";
            default:
                return null;
        }
    }

    @Nullable
    public String getLineSpacingText() {
        // Values below 1, including EpubBook's 0.5 default, yield null; 1.5 gives "1.5".
        if (lineSpacing < 1)
            return null;
        else {
            return lineSpacing + "";
        }


    }

    public int getFontColor(@NonNull Context context) {
        switch (theme) {
            case 1:
                return ContextCompat.getColor(context, R.color.ReaderWhiteFonts);
            case 2:
                return ContextCompat.getColor(context, R.color.ReaderSephiaFonts);
            default:
                return ContextCompat.getColor(context, R.color.ReaderBlackFonts);
        }
    }

    @Nullable
    public String getFontColorHex(@NonNull Context context) {
        // Theme 0 yields null so the default colors stay in effect; other themes give "#" followed
        // by hex digits.
        if (theme == 0) {
            return null;
        } else {
            // For an opaque ARGB color, toHexString gives eight digits such as "ff1a1a1a", and
            // substring(2) drops the alpha to leave "#1a1a1a".
            return "#" + Integer.toHexString(getFontColor(context)).substring(2);
        }
    }

    @Nullable
    public String getBackgroundColorHex(@NonNull Context context) {
        if (theme == 0) {
            return null;
        } else {
            return "#" + Integer.toHexString(getBackgroundColor(context)).substring(2);
        }
    }

    /**
     * Reads the app-wide flag again instead of returning the scrollPage field captured at
     * construction.
     */
    public boolean isScrollPage(@NonNull Context context) {
        return PreferenceUtils.getBooleanFromFile(context, "ScrollPage");
    }

    /**
     * Themes 1 and 2 pair with getFontColor's matching font colors; any other value falls back to
     * the white background.
     */
    public int getBackgroundColor(@NonNull Context context) {
        switch (theme) {
            case 1:
                return ContextCompat.getColor(context, R.color.ReaderBlack);
            case 2:
                return ContextCompat.getColor(context, R.color.ReaderSephia);
            default:
                return ContextCompat.getColor(context, R.color.ReaderWhite);
        }
    }

}
