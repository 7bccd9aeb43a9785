/*
 * A book grid for edit mode that adds no drag handling of its own. It counts items from the
 * adapter and uses the same folder offset and item height reset as the folder grid.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 编辑模式,移动书籍列表
 */

 public class ViewGridMoveToFolder extends AbsViewGridBookShelf {

  public ViewGridMoveToFolder(Context context) {
   super(context);
   init();
  }

  public ViewGridMoveToFolder(Context context, AttributeSet attrs) {
   super(context, attrs);
   init();
  }

  public ViewGridMoveToFolder(Context context, AttributeSet attrs, int defStyle) {
   super(context, attrs, defStyle);
   init();
  }

  private void init() {

  }

  @Override
  protected int getItemCount() {
   // Number of books held by the adapter, or zero when no adapter is set.
   return getAdapter() == null ? 0 : getAdapter().getCount();
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
   int action = ev.getAction();
   return super.dispatchTouchEvent(ev);
  }

  @Override
  protected void dispatchDraw(Canvas canvas) {
   super.dispatchDraw(canvas);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
   // Sets the shared static item height to -1 before resizing, as ViewGridFolder does.
   BookImageFolderView.itemHeight = -1;
   super.onSizeChanged(w, h, oldw, oldh);
  }

  @Override
  protected int getFolderOffset() {
   // Returns the same static offset that ViewGridFolder uses.
   return BookImageFolderView.folderOffset;
  }

 }
