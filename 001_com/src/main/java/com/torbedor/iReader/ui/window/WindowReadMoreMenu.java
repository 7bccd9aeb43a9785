/*
 * Shows a bottom "more" menu panel over a half-transparent full-screen mask. Callers pass menu
 * states through resetMenuStatus and a ListenerSite through setListenerSite before build. build
 * hands both to the ReadMoreLayout menu and wires its cancel button. The panel slides in and out
 * with 200 ms animations, guarded by the animating flag, and contains limits the window's hit area
 * to the panel's bounds.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.knowledge.widget.ReadMoreLayout;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;

public class WindowReadMoreMenu extends AbsWindow {

    // 菜单选中状态，原样传给菜单视图
    private boolean optionA, optionB, optionC, optionD;
    private boolean optionE, optionF, optionG;
    private int optionH;
    private boolean optionI, optionJ;
    private ListenerSite listenerSite;
    private MenuItem menuItem;
    private ReadMoreLayout readMoreLayout;


    public WindowReadMoreMenu(Context context) {
        super(context);

    }

    public WindowReadMoreMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowReadMoreMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void build(int animateType) {
        super.build(animateType);
        View maskView = new View(getContext());
        // Integer.MIN_VALUE is 0x80000000 as an ARGB color: black with half alpha, which dims the
        // reading page behind the panel.
        maskView.setBackgroundColor(Integer.MIN_VALUE);
        RelativeLayout.LayoutParams parama = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        maskView.setLayoutParams(parama);
        addRoot(maskView);

        // The cancel button sends this fixed item to listenerSite.onSite before the window closes.
        menuItem = new MenuItem("", 0, -1);
        readMoreLayout = new ReadMoreLayout(getContext());
        // A listener set before build is passed on here, and setListenerSite covers the case where
        // it is set after build.
        if(listenerSite!=null){
            readMoreLayout.menu.setListenerSite(listenerSite);
        }
        readMoreLayout.menu.updateMenu(optionA, optionB, optionC, optionD, optionE, optionF, optionG, optionH, optionI, optionJ);
        readMoreLayout.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps that Util.inQuickClick() reports as a quick click are ignored, so the
                // listener and close() do not run again.
                if (Util.inQuickClick()) {
                    return;
                }
                if (null != listenerSite && null != menuItem) {
                    listenerSite.onSite(menuItem);
                }
                close();
            }
        });
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        readMoreLayout.setLayoutParams(params);
        addRoot(readMoreLayout);

    }

    /**
     * Only stores the states and does not refresh an existing menu, so calling it after build has
     * no visible effect until the window is built again.
     */
    public void resetMenuStatus(boolean optionA, boolean optionB, boolean optionC, boolean optionD, boolean optionE, boolean optionF, boolean optionG, int optionH, boolean optionI, boolean optionj) {
        this.optionA = optionA;
        this.optionB = optionB;
        this.optionC = optionC;
        this.optionD = optionD;
        this.optionE = optionE;
        this.optionF = optionF;
        this.optionG = optionG;
        this.optionH = optionH;
        this.optionI = optionI;
        this.optionJ = optionj;
    }

    /**
     * Set while the enter or exit animation runs. The enter listener clears it in onAnimationEnd.
     */
    private boolean animating;// 生命周期限制变量

    @Override
    public void onEnterAnimation() {
        // 正在显示或者关闭时不允许开始动画
        if (animating)
            return;
        // 加载动画
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.options_panel_enter);
        // 如果加载动画失败就直接返回，不做动画了，这个窗口会直接显示
        if (anim != null) {

            // 执行之后动画将在动画结束的回调函数中重置
            animating = true;
            anim.setDuration(200);// 动画持续时长
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animating = false;
                }
            });

            // 开启执行动画
            readMoreLayout.startAnimation(anim);

        }
    }


    @Override
    public void onCloseAnimation() {

        // 正在显示或者关闭时不允许开始动画
        if (animating)
            return;

        // 加载动画
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.options_panel_exit);
        // 如果加载动画失败就直接返回，不做动画了，这个窗口会直接关闭
        if (anim != null) {

            // 执行之后动画将在动画结束的回调函数中重置
            animating = true;
            anim.setDuration(200);// 动画持续时长

            // 结束动画
            anim.setAnimationListener(mAnimationListener);
            readMoreLayout.startAnimation(anim);
        }
    }

    @Override
    protected boolean contains(float x, float y) {
        // A point is inside when x lies strictly between the panel's getLeft() and getWidth(), and
        // y strictly between getTop() and getTop()+getHeight(). For example, with the panel at
        // left 0 and top 1500, 1080 wide and 400 tall, (500, 1600) is inside and (500, 1400) is
        // not.
        int top = readMoreLayout.getLeft();
        int left = readMoreLayout.getTop();
        int ch = readMoreLayout.getHeight();//获得控件高度
        return ((x > top && x < readMoreLayout.getWidth()) && (y > left && y < left + ch));
    }

    /**
     * Works before or after build: the field is read by build, and an existing menu is updated
     * directly.
     */
    public void setListenerSite(ListenerSite listenerSite) {
        this.listenerSite = listenerSite;
        if (readMoreLayout != null && readMoreLayout.menu != null) {
            readMoreLayout.menu.setListenerSite(listenerSite);
        }
    }
}
