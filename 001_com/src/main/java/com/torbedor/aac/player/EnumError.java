package com.torbedor.aac.player;

/**
 * 播放错误类型
 */
public enum EnumError {
    /** 本地文件不存在 */
    FILE_NOT_FOUND,
    /** 所需数据尚未下载, 等待下载后重试 */
    WAIT_NET_DATA,
    /** 网络连接失败 */
    NET_CONNECT_FAIL,
    /** 下载中断 */
    NET_INTERRUPTION,
    /** 数据损坏, 无法解码 */
    DATA_BAD,
    /** DRM 凭证无效 */
    DRM_INVALID,
    /** 数据源已释放时读取 */
    READ_AT_CANCEL,
    /** 解码器或音频输出初始化失败 */
    PLAYER_INIT_FAIL
}
