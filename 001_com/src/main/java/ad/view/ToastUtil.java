/*
 * Shows short centered toasts that use a custom dark, rounded TextView. One static Toast is made
 * on first use and then reused, so each call replaces the text of that same toast. Both show
 * methods share the instance, and showToastRes looks up a string resource first. Exceptions inside
 * the show methods are swallowed.
 */
package ad.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Spanned;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import ad.util.DeviceUtils;

public class ToastUtil { 
    /**
     * Built from the Context of the first call. Whichever show method creates it decides the
     * padding: 11dp top and 13dp elsewhere, or 11dp on every side.
     */
    private static Toast toast; 
 
    public static void showToast(String content, Context context){ 
     try { 
         if (toast == null) {
           toast = Toast.makeText(context, "", Toast.LENGTH_SHORT); 
           // Offset 50dp below the center.
           toast.setGravity(Gravity.CENTER, 0, DeviceUtils.dipToPx(context.getResources(), 50));
           final int circularCornerRadius = DeviceUtils.dipToPx(context.getResources(), 6);
           final int bgColor = Color.parseColor("#dd000000");
           GradientDrawable bgDrawable = new GradientDrawable();
           bgDrawable.setColor(bgColor);
           bgDrawable.setCornerRadius(circularCornerRadius);
           TextView contentView = new TextView(context);
           int paddingValue = DeviceUtils.dipToPx(context.getResources(), 13);
           contentView.setPadding(paddingValue, DeviceUtils.dipToPx(context.getResources(), 11), paddingValue, paddingValue);
           contentView.setTextColor(Color.WHITE);
           contentView.setTextSize(16f);
           contentView.setBackgroundDrawable(bgDrawable);
           toast.setView(contentView); 
         } 
         ((TextView)toast.getView()).setText(content); 
         toast.show();
     } catch (Exception ex){
         
     }
   } 
    
    public static void showRichToast(Spanned text, Context context){ 
        try { 
            if (toast == null) {
                final int circularCornerRadius = DeviceUtils.dipToPx(context.getResources(), 6);
                final int bgColor = Color.parseColor("#dd000000");
                GradientDrawable bgDrawable = new GradientDrawable();
                bgDrawable.setColor(bgColor);
                bgDrawable.setCornerRadius(circularCornerRadius);
                TextView contentView = new TextView(context);
                int paddingValue = DeviceUtils.dipToPx(context.getResources(), 11);
                contentView.setPadding(paddingValue, paddingValue, paddingValue, paddingValue);
                contentView.setTextColor(Color.WHITE);
                contentView.setTextSize(16f);
                contentView.setBackgroundDrawable(bgDrawable);
                toast = Toast.makeText(context, "", Toast.LENGTH_SHORT); 
                toast.setGravity(Gravity.CENTER, 0, DeviceUtils.dipToPx(context.getResources(), 50));
                toast.setView(contentView); 
            } 
            ((TextView)toast.getView()).setText(text); 
            toast.show();
        } catch (Exception ex){
            
        }
      }
    
    /**
     * Throws if textRes is not a valid string resource, because the lookup runs outside
     * showToast's try block.
     */
    public static void showToastRes(int textRes, Context context){ 
        showToast(context.getResources().getString(textRes), context);
      }
}
