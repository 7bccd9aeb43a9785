package com.torbedor.iReader.theme.entity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torbedor.iReader.theme.loader.ThemeManager;

/** Makes the ThemeAttr of an attribute name: the ones that follow the theme, and how each is set. */
public class AttrFactory {

    private static final String TEXT_COLOR = "textColor";
    private static final String BACKGROUND = "background";
    private static final String SRC = "src";
    private static final String COLOR_CONTROL_ACTIVATED = "colorControlActivated";
    private static final String LAYOUT_WIDTH = "layout_width";
    private static final String LAYOUT_HEIGHT = "layout_height";
    private static final String PADDING_TOP = "paddingTop";
    private static final String PADDING_BOTTOM = "paddingBottom";
    private static final String DYNC_VISIBLE = "dyncVisible";
    private static final String DYNC_BACKGROUND = "dyncBackground";

    /** The colours, backgrounds and images always; the sizes only where the view allows them. */
    public static boolean isSupportedAttr(String name, boolean supportDynamicDimen) {
        if (TEXT_COLOR.equals(name) || BACKGROUND.equals(name) || SRC.equals(name)
                || COLOR_CONTROL_ACTIVATED.equals(name)) {
            return true;
        }
        return supportDynamicDimen && (LAYOUT_WIDTH.equals(name) || LAYOUT_HEIGHT.equals(name)
                || PADDING_TOP.equals(name) || PADDING_BOTTOM.equals(name));
    }

    /** The attribute for name, naming the resource id; null for a name that does not follow the theme. */
    public static ThemeAttr get(Context context, String name, int id) {
        ThemeAttr attr;
        if (TEXT_COLOR.equals(name)) {
            attr = new ThemeAttr() {
                @Override
                public void apply(View view) {
                    if (view instanceof TextView) {
                        ColorStateList colors = ThemeManager.getInstance().getColorStateList(attrValueRefId);
                        if (colors != null) {
                            ((TextView) view).setTextColor(colors);
                        }
                    }
                }
            };
        } else if (BACKGROUND.equals(name)) {
            final boolean isColor = "color".equals(context.getResources().getResourceTypeName(id));
            attr = new ThemeAttr() {
                @Override
                public void apply(View view) {
                    if (isColor) {
                        view.setBackgroundColor(ThemeManager.getInstance().getColor(attrValueRefId));
                    } else {
                        view.setBackgroundDrawable(ThemeManager.getInstance().getDrawable(attrValueRefId));
                    }
                }
            };
        } else if (SRC.equals(name)) {
            attr = new ThemeAttr() {
                @Override
                public void apply(View view) {
                    if (view instanceof ImageView) {
                        ((ImageView) view).setImageDrawable(ThemeManager.getInstance().getDrawable(attrValueRefId));
                    }
                }
            };
        } else if (COLOR_CONTROL_ACTIVATED.equals(name)) {
            attr = new ThemeAttr() {
                @Override
                public void apply(View view) {
                    ColorStateList tint = ColorStateList.valueOf(ThemeManager.getInstance().getColor(attrValueRefId));
                    if (view instanceof CompoundButton) {
                        ((CompoundButton) view).setButtonTintList(tint);
                    } else if (view instanceof ProgressBar) {
                        ((ProgressBar) view).setProgressTintList(tint);
                    }
                }
            };
        } else if (LAYOUT_WIDTH.equals(name) || LAYOUT_HEIGHT.equals(name)
                || PADDING_TOP.equals(name) || PADDING_BOTTOM.equals(name)) {
            final String dimenName = name;
            attr = new ThemeAttr() {
                @Override
                public boolean isDynamicDimen() {
                    return true;
                }

                @Override
                public void apply(View view) {
                    int size = ThemeManager.getInstance().getDimensionPixelSize(attrValueRefId);
                    if (PADDING_TOP.equals(dimenName)) {
                        view.setPadding(view.getPaddingLeft(), size, view.getPaddingRight(), view.getPaddingBottom());
                    } else if (PADDING_BOTTOM.equals(dimenName)) {
                        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), size);
                    } else {
                        ViewGroup.LayoutParams params = view.getLayoutParams();
                        if (params != null) {
                            if (LAYOUT_WIDTH.equals(dimenName)) {
                                params.width = size;
                            } else {
                                params.height = size;
                            }
                            view.setLayoutParams(params);
                        }
                    }
                }
            };
        } else if (DYNC_VISIBLE.equals(name)) {
            attr = new ThemeAttr() {
                @Override
                public void apply(View view) {
                    int visible = ThemeManager.getInstance().getInteger(attrValueRefId);
                    if (visible == View.VISIBLE || visible == View.INVISIBLE || visible == View.GONE) {
                        view.setVisibility(visible);
                    }
                }
            };
        } else if (DYNC_BACKGROUND.equals(name)) {
            attr = new ThemeAttr() {
                @Override
                public void apply(View view) {
                    String color = ThemeManager.getInstance().getString(attrValueRefId);
                    if (!TextUtils.isEmpty(color)) {
                        try {
                            view.setBackgroundColor(Color.parseColor(color));
                        } catch (IllegalArgumentException e) {
                            // not a colour: the background stays as it is
                        }
                    }
                }
            };
        } else {
            return null;
        }
        attr.attrName = name;
        attr.attrValueRefId = id;
        return attr;
    }
}
