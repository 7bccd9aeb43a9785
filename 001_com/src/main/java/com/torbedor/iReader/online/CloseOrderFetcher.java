/*
 * Requests close-order marketing data for a book from the welfare popup endpoint and hands the
 * result to a CloseOrderListener. fetchCloseOrder builds the query, registers an HttpChannel event
 * handler, then issues the request. The handler turns an error event, a non-zero code or a parse
 * failure into onError, and turns a code-0 response into a CloseOrderBean parsed from the body
 * field. CloseOrderBean can be passed between components as a Parcelable or as a Serializable.
 */
package com.torbedor.iReader.online;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;

import java.io.Serializable;

import com.torbedor.net.HttpRequestTask;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.HttpChannel;

import org.json.JSONObject;

public class CloseOrderFetcher {
    
    /**
     * May be null; every callback is guarded, so a null listener simply drops the results.
     */
    public CloseOrderListener listener;
    
    public interface CloseOrderListener {
        void onSuccess(CloseOrderBean data);
        void onError();
    }
    
    public CloseOrderFetcher(CloseOrderListener listener) {
        this.listener = listener;
    }
    
    /**
     * 获取关单营销数据
     * @param id 书籍ID
     * @param type 书籍类型
     */
    public void fetchCloseOrder(String id, int type) {
        String url = PluginRely.URL_BASE_PHP + "/welfare/popup/order_close"
        + "?bid=" + id
        + "&book_type=" + type;
        HttpChannel netChannel = new HttpChannel();
        // Only event types 0 and 5 are handled; any other event is ignored. A type-5 event with a
        // null message calls neither callback.
        netChannel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequestTask baseNetChannel, int eventType, Object msg) {
                switch (eventType) {
                    case 0: // ERROR
                        if (listener != null) {
                            listener.onError() ;
                        }
                        break;
                    case 5: // 收到响应数据
                        if (msg != null) {
                            try {
                                JSONObject jsonObject = new JSONObject((String) msg);
                                // optInt gives 0 when code is missing, and that is then treated as
                                // success.
                                int code = jsonObject.optInt("code");
                                
                                LOG.D("CloseOrder", "响应数据: " + ((String) msg));
                                
                                if (code == 0) {
                                    // fastjson fills the bean's public fields by name, so field
                                    // names such as pictrue_url must match the keys inside body.
                                    CloseOrderBean data = JSON.parseObject(
                                        jsonObject.optString("body"),
                                        CloseOrderBean.class
                                    );
                                    if (listener != null) {
                                        listener.onSuccess(data);
                                    }
                                } else {
                                    if (listener != null) {
                                        listener.onError();
                                    }
                                }
                            } catch (Exception e) {
                                // Malformed JSON, or a message that is not a String, lands here
                                // and is reported as onError.
                                LOG.e(e);
                                if (listener != null) {
                                    listener.onError();
                                }
                            }
                        }
                        break;
                }
            }
        });
        // The query string goes through URL.appendURLParamNoSign before the request; the log line
        // below rebuilds it the same way.
        netChannel.getUrlString(URL.appendURLParamNoSign(url));
        LOG.D("CloseOrder", "请求接口: " + URL.appendURLParamNoSign(url));
    }
    
    // 数据类
    public static class CloseOrderBean implements Serializable, Parcelable {
        public String pop_url;
        public int frequency;
        public String pictrue_url;
        public int marketing_type;
        public String id;
        
        @Override
        public String toString() {
            return "CloseOrderBean{" +
                "pop_url='" + pop_url + '\'' +
                ", frequency=" + frequency +
                ", pictrue_url='" + pictrue_url + '\'' +
                ", marketing_type=" + marketing_type +
                ", id='" + id + '\'' +
                '}';
        }
        
        // 实现Parcelable接口的方法
        @Override
        public int describeContents() {
            // 0: no file descriptors are written.
            return 0;
        }
        
        /**
         * Writes string, int, string, int, string. The Parcel constructor must read in exactly
         * this order, or the fields get swapped values.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.pop_url);
            dest.writeInt(this.frequency);
            dest.writeString(this.pictrue_url);
            dest.writeInt(this.marketing_type);
            dest.writeString(this.id);
        }
        
        /**
         * No-arg constructor used for plain creation and by fastjson when it builds the bean from
         * JSON.
         */
        public CloseOrderBean() {}
        
        public CloseOrderBean(Parcel in) {
            this.pop_url = in.readString();
            this.frequency = in.readInt();
            this.pictrue_url = in.readString();
            this.marketing_type = in.readInt();
            this.id = in.readString();
        }
        
        /**
         * Parcelable needs this static CREATOR to rebuild beans and arrays from a Parcel.
         */
        public static final Parcelable.Creator<CloseOrderBean> CREATOR = new Parcelable.Creator<CloseOrderBean>() {
            @Override
            public CloseOrderBean createFromParcel(Parcel source) {
                return new CloseOrderBean(source);
            }
            
            @Override
            public CloseOrderBean[] newArray(int size) {
                return new CloseOrderBean[size];
            }
        };
    }
}
