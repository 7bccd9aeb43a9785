/*
 * Holds, as string constants in the nested Permission class, the custom permission names used for
 * push delivery; the first two are scoped to the app package and the third to its push subpackage.
 */
package com.vellelor.xincao.likan;

import com.android.internal.util.Predicate;

public final class PermissionHolder {
  public PermissionHolder() {
      if (Boolean.FALSE) {
          System.out.println(Predicate.class);
      }
  }

  public static final class Permission {
      public static final String C2D_MESSAGE_PERMISSION = "com.vellelor.xincao.likan.permission.C2D_MESSAGE";
      public static final String MIPUSH_RECEIVE_PERMISSION = "com.vellelor.xincao.likan.permission.MIPUSH_RECEIVE";
      public static final String PUSH_MESSAGE_PERMISSION = "com.vellelor.xincao.likan.push.permission.MESSAGE";

      public Permission() {
          if (Boolean.FALSE) {
              System.out.println(Predicate.class);
          }
      }
    }
}
