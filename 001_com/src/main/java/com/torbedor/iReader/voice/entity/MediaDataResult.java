package com.torbedor.iReader.voice.entity;

/**
 * 旧版有声书的读取结果 (迁移代码只声明, 不读写其内容)
 */
public class MediaDataResult {
}
