/*
 * Holds the settings one event stream needs: where its cache file goes, how many events are
 * buffered before a write, the upload topic, the scene, the data type and a listener for upload
 * results. Instances are made through Builder, which copies its fields into a new EventConfig in
 * build(). The class has getters and no setters, so its fields are not reassigned after build. The
 * scene codes and the data type codes share the values 2, 3 and 5. EventQueue reads the cache size
 * and log path from it, and TsvEventRecord compares its data types against the DATA_ codes.
 */
package com.torbedor.iReader.Platform.Collection.behavior.repair;

import java.io.Serializable;

public class EventConfig implements Serializable {

    // 发送打点数据场景: UC事件
    public static final int    SCENE_UC_EVENT              = 4;


    private int                mScene;                                                      // BOOKSTORE_SHOW(2), COLLECT_APP_INFO(3), UC_EVENT(4), REALTIME_REPAIR(5), NOT_REALTIME_SCREEN_SHOW(6), NOT_REALTIME_SCREEN_CLICK(7)
    private String             mLogAdapter;
    /**
     * Directory for the mob_analysis.sjbd cache file. When null or empty, EventQueue falls back to
     * BEvent.sLogPath and writes a JSON header line at the top of each new file.
     */
    private String             mLogPath;
    public static final int    DATA_COLLECT_APP            = 3;                             // 收集已安装app信息数据
    public static final int    DATA_REALTIME_REPAIR        = 5;
    public static final int    DATA_TYPE_BOOKSTORE         = 2;
    public static final String SHOW_BOOK_STORE             = "SHOW_BOOK_STORE";
    public static final int    SCENE_BOOKSTORE_SHOW        = 2;
    public static final int    SCENE_COLLECT_APP           = 3;
    public static final int    SCENE_REALTIME_REPAIR       = 5;
    public static final int    SCENE_NOT_REALTIME_SHOWN    = 6;                             // 通用配置，非实时数据屏显场景
    public static final int    SCENE_NOT_REALTIME_CLICK    = 7;                             // 通用配置，非实时数据点击场景

    private long               mDelayTime;                                                  // 延迟时间
    /**
     * Data type code, given as one of the DATA_ values that TsvEventRecord.toLogLine switches on.
     */
    private int                mDataType;
    // 缓存多少条后写入文件
    private int                mCacheSize;
    private long               mMinFileSize;
    private String             mTopic;                                                      // 上报主题
    private UploadListener mUploadListener;                                             // 上报监听
    private Object             mParamData;
    private boolean            mRunOnAppStart;


    public String getLogAdapter() {
        return mLogAdapter;
    }


    public String getLogPath() {
        return mLogPath;
    }


    public int getScene() {
        return mScene;
    }


    public long getDelayTime() {
        return mDelayTime;
    }


    public int getDataType() {
        return mDataType;
    }


    public int getCacheSize() {
        return mCacheSize;
    }


    public long getMinFileSize() {
        return mMinFileSize;
    }


    public String getTopic() {
        return mTopic;
    }


    public Object getParamData() {
        return mParamData;
    }


    public UploadListener getUploadListener() {
        return mUploadListener;
    }


    public boolean runOnAppStart() {
        return mRunOnAppStart;
    }


    /**
     * Mutable set of the same fields in which each setter returns this for chaining. build() can
     * run more than once, each time giving a new config with the current values; the listener and
     * param object are shared by reference, not copied.
     */
    public static class Builder implements Serializable {

        private String         mLogAdapter;
        private String         mLogPath;
        private int            mScene;
        private long           mDelayTime;
        private int            mDataType;

        /**
         * Stays 0 unless set, and 0 makes EventQueue write on every added event.
         */
        private int            mCacheSize;
        private long           mMinFileSize;
        private String         mTopic;
        private UploadListener mUploadListener;
        private Object         mParamData;
        /**
         * The only field with a non-zero default; the others start as 0, false or null.
         */
        private boolean        mRunOnAppStart = true;


        public Builder setLogAdapter(String logAdapter) {
            mLogAdapter = logAdapter;
            return this;
        }


        public Builder setLogPath(String logPath) {
            mLogPath = logPath;
            return this;
        }


        public Builder setScene(int scene) {
            this.mScene = scene;
            return this;
        }


        public Builder setDelayTime(long delayTime) {
            this.mDelayTime = delayTime;
            return this;
        }


        public Builder setDataType(int dataType) {
            this.mDataType = dataType;
            return this;
        }


        public Builder setCacheSize(int cacheSize) {
            this.mCacheSize = cacheSize;
            return this;
        }


        /**
         * Takes an int and widens it into the long field, so sizes above Integer.MAX_VALUE cannot
         * be set here.
         */
        public Builder setMinFileSize(int fileSize) {
            this.mMinFileSize = fileSize;
            return this;
        }


        public Builder setTopic(String topic) {
            this.mTopic = topic;
            return this;
        }


        public Builder setUploadListener(UploadListener uploadListener) {
            this.mUploadListener = uploadListener;
            return this;
        }


        public Builder setParamData(Object paramData) {
            this.mParamData = paramData;
            return this;
        }


        public Builder runOnAppStart(boolean runOnAppStart) {
            this.mRunOnAppStart = runOnAppStart;
            return this;
        }


        public EventConfig build() {
            EventConfig config = new EventConfig();
            config.mLogAdapter = mLogAdapter;
            config.mLogPath = mLogPath;
            config.mScene = mScene;
            config.mDelayTime = mDelayTime;
            config.mDataType = mDataType;
            config.mCacheSize = mCacheSize;
            config.mMinFileSize = mMinFileSize;
            config.mTopic = mTopic;
            config.mUploadListener = mUploadListener;
            config.mParamData = mParamData;
            config.mRunOnAppStart = mRunOnAppStart;
            return config;
        }
    }
}
