/*
 * Intercepts view inflation so that views marked with a themeMode attribute in a custom namespace
 * are recorded for later re-theming. onCreateView lets the parent factory build the view first. It
 * builds the view by class name only when the parent declines, turns the themeMode words into a
 * bit mask, and passes the view to parseThemeAttributes. That method collects the supported
 * resource-backed attributes into a ViewThemeEntry kept in viewThemes. Views that implement
 * OnThemeChangedListener are also held weakly in listeners. applyTheme walks both collections when
 * the theme changes, and release clears them.
 */
package com.torbedor.iReader.theme.loader;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.torbedor.iReader.theme.base.ThemeFragmentActivity;
import com.torbedor.iReader.theme.entity.AttrFactory;
import com.torbedor.iReader.theme.entity.ThemeAttr;
import com.torbedor.iReader.theme.entity.ViewThemeEntry;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.tools.LOG;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * 解析主题属性的布局工厂
 */
public class ThemeLayoutInflaterFactory implements LayoutInflater.Factory2
{

    /**
     * Attributes read from a style when enableDyncDimen is true. The position of each id in this
     * array is the index that the switch in parseThemeAttributes maps back to a name, so
     * reordering it needs a matching change to that switch.
     */
    private static final int[] FULL_ATTRS = new int[] { android.R.attr.textColor, // 0
                                                        android.R.attr.background, // 1
                                                        android.R.attr.src, // 2
                                                        android.R.attr.layout_width, // 3
                                                        android.R.attr.layout_height, // 4
                                                        android.R.attr.paddingTop, // 5
                                                        android.R.attr.paddingBottom, // 6
                                                        android.R.attr.colorControlActivated // 7
                                                      };
    /**
     * Smaller set used without dynamic dimensions. Its index 3 is colorControlActivated, which is
     * why case 3 of the switch picks its name from supportDynamicDimen.
     */
    private static final int[] BASIC_ATTRS = new int[] {
                                                                    android.R.attr.textColor, // 0
                                                                    android.R.attr.background, // 1
                                                                    android.R.attr.src, // 2
                                                                    android.R.attr.colorControlActivated // 3
                                                                };
    /**
     * May be null; when present it gets the first chance to create every view.
     */
    private LayoutInflater.Factory parentFactory; // 父级

    /**
     * Used by createViewByName to instantiate views, and handed to ThemeFragmentActivity contexts.
     */
    public LayoutInflater inflater; // 布局加载器
    /**
     * Keyed by view.hashCode(), so a second view with the same hash replaces the earlier entry.
     * Each entry holds its view only through a weak reference.
     */
    private HashMap<Integer, ViewThemeEntry> viewThemes = new HashMap<>(); //View集有要替换的属性
    /**
     * Weak references keep inflated views collectable. WeakReference uses identity equality, so
     * the set never merges two references to the same listener.
     */
    private HashSet<WeakReference<OnThemeChangedListener>> listeners = new HashSet<>();
    /**
     * Used to post the delayed dynamic-dimension pass onto the main looper.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public ThemeLayoutInflaterFactory(LayoutInflater inflater, LayoutInflater.Factory parentFactory)
    {
        this.inflater = inflater;
        this.parentFactory = parentFactory;
    }

    @Override
    public View onCreateView (String name, Context context, AttributeSet attrs)
    {
        View view = null;
        if (parentFactory != null)
        {
            view = parentFactory.onCreateView(name, context, attrs);
        }
        String themeMode = attrs.getAttributeValue("http://schemas.android.com/android/theme", "themeMode");
        // Views without a themeMode value are returned untouched. A null result leaves creation to
        // the inflater itself.
        if (TextUtils.isEmpty(themeMode))
        {
            return view;
        }
        if (view == null)
        {
            // The parent factory may decline; the view is then built here so that it can still be
            // tracked.
            view = createViewByName(context, name, attrs);
        }
        if (view == null)
        {
            // If the class cannot be built, returning null lets the inflater fall back to its own
            // creation.
            return null;
        }

        // Flags are split on '|' and ORed together: "night|skin" gives 2 | 4 = 6, and "all" sets
        // 0x07, the three theme bits at once. Unknown words add nothing, so a value made only of
        // unknown words gives 0, and the immediate theming checks below then fail because mode & 0
        // is 0.
        String[] strings = themeMode.split("\\|");
        int m = 0x00;
        for (int i = 0; i < strings.length; i++)
        {
            if ("night".equals(strings[i]))
            {
                m |= ThemeManager.THEME_NIGHT;
            }
            else if ("color".equals(strings[i]))
            {
                m |= ThemeManager.THEME_COLOR;
            }
            else if ("skin".equals(strings[i]))
            {
                m |= ThemeManager.THEME_SKIN;
            }
            else if ("all".equals(strings[i]))
            {
                m = 0x07;
            }
        }
        parseThemeAttributes(context, attrs, view, m);

        // A view that handles its own theming is held weakly. If a non-default theme whose bit is
        // in m is already active, the view is told to apply it now rather than waiting for the
        // next applyTheme.
        if (view instanceof OnThemeChangedListener)
        {

            OnThemeChangedListener l = (OnThemeChangedListener) view;
            listeners.add(new WeakReference<>(l));
            if(!ThemeManager.getInstance().isDefaultTheme()&&(ThemeManager.getInstance().getThemeMode() & m) != 0x00)
                l.onThemeChanged(true);

        }
        return view;
    }


    /**
     * 按名称创建控件，无包名时依次尝试系统控件包
     *
     * @param context
     * @param name
     * @param attrs
     * @return
     */
    private View createViewByName (Context context, String name, AttributeSet attrs)
    {
        View view = null;
        try
        {
            // Bare names like "TextView" get a framework package prefix, while names with a dot
            // are full class names and are created as given. Only "View" tries android.view.; all
            // other bare names go to android.widget. and then android.webkit.
            if (-1 == name.indexOf('.'))
            {
                if ("View".equals(name))
                {
                    view = inflater.createView(name, "android.view.", attrs);
                }
                if (view == null)
                {
                    view = inflater.createView(name, "android.widget.", attrs);
                }
                if (view == null)
                {
                    view = inflater.createView(name, "android.webkit.", attrs);
                }
            }
            else
            {
                view = inflater.createView(name, null, attrs);
            }
            // Activities of this base type receive the inflater that created their views.
            if (context instanceof ThemeFragmentActivity)
            {
                ((ThemeFragmentActivity) context).setlayoutInflater(inflater);
            }
        }
        catch ( Exception e )
        {
            // Any failure, such as an unknown class, becomes a null view instead of propagating.
            view = null;
        }

        return view;
    }


    /**
     * 解析Xml属性
     *
     * @param attrs xml属性
     */
    private void parseThemeAttributes (final Context context, AttributeSet attrs, View view, final int mode)
    {
        final List<ThemeAttr> attrList = new ArrayList<>();
        // enableDyncDimen decides both which attribute array is read from styles and which names
        // AttrFactory accepts.
        boolean supportDynamicDimen = attrs.getAttributeBooleanValue("http://schemas.android.com/android/theme", "enableDyncDimen", false);
        for (int i = 0; i < attrs.getAttributeCount(); i++)
        {
            ThemeAttr attr;
            String name = attrs.getAttributeName(i);
            String value = attrs.getAttributeValue(i);
            // A style attribute is expanded by resolving the fixed attribute set through the
            // style, because those values do not appear as separate XML attributes.
            if (name.equals("style"))
            {
                TypedArray style = context.obtainStyledAttributes(attrs, supportDynamicDimen ? FULL_ATTRS : BASIC_ATTRS);
                for (int j = 0; j < style.length(); j++)
                {
                    // getIndex returns a position within the requested array, not an attribute id.
                    // So index 3 means layout_width with FULL_ATTRS but colorControlActivated with
                    // BASIC_ATTRS.
                    int arrayIndex = style.getIndex(j);
                    switch (arrayIndex)
                    {
                        case 0:
                            name = "textColor";
                            break;
                        case 1:
                            name = "background";
                            break;
                        case 2:
                            name = "src";
                            break;
                        case 3:
                            name = supportDynamicDimen ? "layout_width" : "colorControlActivated";
                            break;
                        case 4:
                            name = "layout_height";
                            break;
                        case 5:
                            name = "paddingTop";
                            break;
                        case 6:
                            name = "paddingBottom";
                            break;
                        case 7:
                            name = "colorControlActivated";
                            break;
                    }
                    try
                    {
                        int id = style.getResourceId(arrayIndex, 0);
                        // An id of 0 means the style gave a literal value rather than a resource
                        // reference, so there is nothing to swap on a theme change and the
                        // attribute is skipped.
                        if(id == 0){
                            continue;
                        }
                        if (AttrFactory.isSupportedAttr(name, supportDynamicDimen))
                        {
                            attr = AttrFactory.get(context, name, id);
                            if (attr != null)
                            {
                                attr.mode = mode;
                                attrList.add(attr);
                            }
                        }
                    }
                    catch ( Resources.NotFoundException e )
                    {
                        LOG.e(e);
                    }
                }
                // The TypedArray is recycled only after all of its indices have been read.
                style.recycle();

            }
            else if (AttrFactory.isSupportedAttr(name, supportDynamicDimen) && value.startsWith("@"))
            {
                try
                {
                    // A compiled reference reads as "@" followed by the decimal id, so
                    // "@2131034112" yields 2131034112. A non-numeric value is logged and the
                    // attribute is skipped.
                    int id = Integer.parseInt(value.substring(1));
                    attr = AttrFactory.get(context, name, id);
                    if (attr != null)
                    {
                        attr.mode = mode;
                        attrList.add(attr);
                    }
                }
                catch ( NumberFormatException e )
                {
                    LOG.e(e);
                }
                catch ( Resources.NotFoundException e )
                {
                    LOG.e(e);
                }

            }
            else if ("dyncVisible".equals(name) && value.startsWith("@"))
            {
                try
                {
                    // A compiled reference gives the resource id directly. Otherwise the value is
                    // expected as "@integer/name": the 9-character prefix is cut and the name is
                    // looked up as an integer resource. An unknown name yields id 0.
                    int id = attrs.getAttributeResourceValue(i, 0);
                    if (id == 0)
                    {
                        id = context.getResources().getIdentifier(value.substring(9), "integer", context.getPackageName());
                    }
                    attr = AttrFactory.get(context, name, id);
                    if (attr != null)
                    {
                        attr.mode = mode;
                        attrList.add(attr);
                    }
                    // The current theme's integer is applied only if it is View.VISIBLE (0),
                    // INVISIBLE (4) or GONE (8); any other value leaves visibility as inflated.
                    int visible = ThemeManager.getInstance().getInteger(id);
                    if (visible == 0 || visible == 4 || visible == 8)
                    {
                        view.setVisibility(visible);
                    }
                }
                catch ( NumberFormatException e )
                {
                    LOG.e(e);
                }
                catch ( Resources.NotFoundException e )
                {
                    LOG.e(e);
                }

            }
            else if ("dyncBackground".equals(name) && value.startsWith("@"))
            {
                try
                {
                    // A compiled reference gives the resource id directly. Otherwise the value is
                    // expected as "@string/name": the 8-character prefix is cut and the name is
                    // looked up as a string resource.
                    int id = attrs.getAttributeResourceValue(i, 0);
                    if (id == 0)
                    {
                        id = context.getResources().getIdentifier(value.substring(8), "string", context.getPackageName());
                    }
                    attr = AttrFactory.get(context, name, id);
                    if (attr != null)
                    {
                        attr.mode = mode;
                        attrList.add(attr);
                    }
                }
                catch ( NumberFormatException e )
                {
                    LOG.e(e);
                }
                catch ( Resources.NotFoundException e )
                {
                    LOG.e(e);
                }

            }
        }

        // A view with no themable attributes gets no entry here.
        if (attrList != null && attrList.size() > 0)
        {
            final ViewThemeEntry entry = new ViewThemeEntry();
            entry.viewRef = new WeakReference<>(view);
            entry.attrs = attrList;
            entry.themeMode = mode;
            final int K = view.hashCode();
            viewThemes.put(K, entry);

            ThemeManager manager = ThemeManager.getInstance();

            // When a non-default theme sharing a bit with this view's mode is already active, the
            // new view is themed at once with initTheme(false). Later switches go through
            // applyTheme instead.
            if(!manager.isDefaultTheme()&&(manager.getThemeMode()&mode)!=0x00)
            {
                entry.initTheme(false);
                if (supportDynamicDimen)
                {
                    if (entry.hasDynamicDimen())
                    {
                        // Dynamic dimensions are applied after a 5 ms delay on the main looper, so
                        // they run after this inflation call has returned rather than during it.
                        handler.postDelayed(new Runnable()
                        {

                            @Override
                            public void run()
                            {
                            entry.applyDynamicDimen(false);
                                
                            }
                        }, 5);

                    }
                }
            }


        }
    }

    /**
     * 当模式发生改变时会调用
     *
     * @param useCurrentParams 是否使用当前值设置View属性
     */
    public void applyTheme(boolean useCurrentParams){
        // Every recorded entry is re-applied first, then each live listener is notified with true.
        // Cleared references are skipped but stay in the set.
        if(viewThemes != null && viewThemes.size() > 0){
            for (ViewThemeEntry entry : viewThemes.values())
            {
                entry.applyTheme(useCurrentParams);
            }
        }

        if (listeners != null)
        {
            Iterator<WeakReference<OnThemeChangedListener>> iterator = listeners.iterator();
            while (iterator.hasNext())
            {
                WeakReference<OnThemeChangedListener> listener = iterator.next();
                if (listener != null && listener.get() != null)
                {
                    listener.get().onThemeChanged(true);
                }
            }
        }
    }

    /**
     * 为特定view添加，变换属性
     *
     * @param context view的上下文
     * @param view    view本身
     * @param name    属性名
     * @param id      属性id（资源id）
     */
    public void addThemeAttr ( Context context, View view, String name, int id )
    {
        // If the attribute cannot be built or the view is null, nothing is recorded or applied.
        ThemeAttr attr = AttrFactory.get(context, name, id);
        if (attr != null && view != null)
        {
            // An entry created during inflation is reused, so the new attribute joins the earlier
            // ones. The entry's mode is widened to all three bits (7) and its view reference
            // replaced before it is applied at once with current values.
            ViewThemeEntry entry = viewThemes.get(view.hashCode());
            if (entry == null)
            {
                entry = new ViewThemeEntry();
                viewThemes.put(view.hashCode(), entry);
            }
            entry.themeMode = ThemeManager.THEME_NIGHT | ThemeManager.THEME_COLOR | ThemeManager.THEME_SKIN;
            entry.viewRef = new WeakReference<>(view);
            entry.attrs.add(attr);
            entry.applyTheme(true);
        }
    }

    /**
     * The listener is called once right away with true so it picks up the current theme, then
     * again on each applyTheme.
     */
    public void registerListener(OnThemeChangedListener l)
    {
        if (l != null)
        {
            listeners.add(new WeakReference<>(l));
            l.onThemeChanged(true);
        }
    }

    /**
     * Each entry is cleared through a copied array, and all listeners are dropped. This method
     * removes no keys from viewThemes.
     */
    public void release ()
    {
        if (viewThemes != null && viewThemes.size() > 0)
        {
            final ViewThemeEntry[] vThemes = viewThemes.values().toArray(new ViewThemeEntry[viewThemes.size()]);
            if (vThemes != null && vThemes.length > 0)
            {
                for (ViewThemeEntry entry : vThemes)
                {
                    entry.clear();
                }
            }
        }
        if (listeners != null)
        {
            listeners.clear();
        }
    }

    /**
     * The parent view is ignored; both Factory2 entry points share one path.
     */
    @Override
    public View onCreateView (View parent, String name, Context context, AttributeSet attrs)
    {
        return onCreateView(name, context, attrs);
    }
}
