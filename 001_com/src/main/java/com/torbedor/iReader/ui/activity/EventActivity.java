/*
 * Handles a tap-through from a push-style intent. It builds a "click_push" statistics event, opens
 * a book or a web page depending on the intent's type extra, sends the event, and finishes at once
 * without showing its own content.
 */
package com.torbedor.iReader.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.item.BookItem2;
import com.torbedor.iReader.plugin.PluginRely;

import com.torbedor.iReader.plugin.dync.PageRouter;

import org.json.JSONArray;
import org.json.JSONObject;

import statistics.StatisticsUtil;

public class EventActivity  extends ActivityBase {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("pointId", "1589");
           if(getIntent()!=null && getIntent().getExtras()!=null){
               JSONArray jsonArray = new JSONArray();
               JSONObject optid = new JSONObject();
               // getInt returns 0 when "book_id" is absent, and a missing "type" also reads as 0,
               // which matches neither branch and only records the event.
               int option_id = getIntent().getExtras().getInt("book_id");
               int type = getIntent().getExtras().getInt("type",0);
               if(type == 3){
                   // Type 3 reopens the book whose key id is stored in SPHelperTemp. A missing key
                   // reads as -1 and, like 0, skips the lookup; a null database row also skips
                   // opening.
                   long recover_key_id = SPHelperTemp.getInstance().getLong("state_recover_key_id", -1);
                   if (recover_key_id > 0) {
                       BookItem2 holder = DBAdapter.getInstance().queryBookWithHolder(recover_key_id);
                       if (holder != null) {
                           PluginRely.openBook(holder, EventActivity.this, false, false, false);
                       }
                   }
               }else if( type == 1){
                   PageRouter.startPage(APP.getCurrActivity(), URL.appendURLParam("https://ah2.reader.example/zybk/rank/index"), null);
               }



               // The book id is stored as a string in a one-element array under "bookInfo";
               // without intent extras the event carries only the point id.
               StatisticsUtil.putString(optid, "book_id", String.valueOf (option_id));
               jsonArray.put(optid);
               jsonObject.put("bookInfo", jsonArray);
           }
            StatisticsUtil.trackEvent("click_push", jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();
    }

}
