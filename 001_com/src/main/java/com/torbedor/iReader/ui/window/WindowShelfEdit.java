/*
 * A bookshelf-editing bottom menu whose items come from IMenu.initModuleBookShelfEidt and sit in
 * an AliquotLinearLayout_EX, which is registered with ObserverManager. updateSize rewrites the
 * move and select-all labels from the selection counts. The menu exists only after build, so
 * setListener_Module and getAliquot do nothing useful before then.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.View.box.AliquotLinearLayout_EX;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.bookshelf.item.ShelfMenuItem;
import com.torbedor.iReader.ui.extension.pop.item.ObserverManager;
import com.torbedor.iReader.ui.extension.view.listener.ModuleListener;

/**
 * Bookshelf edit window
 */
public class WindowShelfEdit extends WindowBase {
    private AliquotLinearLayout_EX menuLayout;

    public WindowShelfEdit(Context context) {
        super(context);
    }

    @Override
    public void build(int pos) {
        super.build(pos);
        enableAnimation();
        menuLayout = new AliquotLinearLayout_EX(getContext());
        menuLayout.initItems(IMenu.initModuleBookShelfEidt(), R.drawable.pop_buttom_bg, true);
        ObserverManager.getInstance().registerObserver(menuLayout);
        addButtom(menuLayout);
        // Returning false means touches are not consumed here and go on to normal handling.
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
    }

    /**
     * Updates the number of selected books
     *
     * @param selected number of selected books
     * @param count    total number of selectable books
     */
    public void updateSize(int selected, int count) {
        // Positions 1 and 3 of the menu are treated as the move item and the select-all item.
        ShelfMenuItem moveItem = menuLayout.getItem(1);
        // The move label combines the move string with the selected count through file2ShelfHTML.
        moveItem.label = IMenu.file2ShelfHTML(APP.getString(R.string.Classification_move), selected);
        ShelfMenuItem allItem = menuLayout.getItem(3);
        // The cancel label is used only when every book is selected and at least one exists.
        // Example: 5 of 5 gives cancel; 3 of 5 or 0 of 0 gives select all.
        allItem.label = APP.getString(selected == count && selected != 0 ? R.string.public_cancel_select_all : R.string.public_select_all);
        if (selected == 0) {
            menuLayout.resetItem(allItem.badgeCount); // with nothing selected, clear the leftover select-all state so it doesn't show wrongly
        }
        // The changed labels appear only after updateItem pushes them into the layout.
        menuLayout.updateItem(moveItem);
        menuLayout.updateItem(allItem);
    }

    /**
     * set Listener
     */
    public void setListener_Module(ModuleListener listener_module) {
        // Before build the menu is null, and the listener is dropped without any error.
        if (menuLayout != null)
            menuLayout.setListener_Module(listener_module);
    }

    /**
     * Returns null until build has run.
     */
    public AliquotLinearLayout_EX getAliquot() {
        return menuLayout;
    }

    @Override
    protected boolean contains(float x, float y) {
        // full screen display, receives all events
        return false;
    }
}
