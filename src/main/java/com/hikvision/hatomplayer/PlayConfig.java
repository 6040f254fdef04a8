package com.hikvision.hatomplayer;

import com.hikvision.hpsclient.WaterConfig;

/**
 * 播放配置
 */
public class PlayConfig {
    /**
     * 是否硬解码
     */
    public boolean hardDecode = false;
    /**
     * 是否显示智能信息（私有数据）
     */
    public boolean privateData = false;
    /**
     * 取流超时时间（毫秒），0及以下使用默认值
     */
    public int timeout = 0;
    /**
     * 码流解密秘钥
     */
    public String secretKey;
    /**
     * 水印配置，可为空
     */
    public WaterConfig waterConfig;
}
