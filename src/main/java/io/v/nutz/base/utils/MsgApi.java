/*
 * Posts one JSON body per sendMsg call to a gateway whose URL is read from configuration when the
 * bean is injected.
 */
package io.v.nutz.base.utils;

import cn.hutool.http.HttpUtil;

import java.util.List;
import java.util.Map;

import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.json.JsonFormat;
import org.nutz.lang.util.NutMap;

/**
 * 消息发送：把消息、接收人和发送工具以 JSON 发给消息网关（msg.gateway.url）
 */
@IocBean
public class MsgApi {

    public enum sendTool {
        wechat_enterprise
    }

    @Inject("java:$conf.get('msg.gateway.url')")
    private String gatewayUrl;

    /**
     * The body has exactly the keys msg, users and tools, and the response returned by post is not
     * read.
     */
    public void sendMsg(String msg, List<Map> users, List<Map> tools) {
        NutMap body = NutMap.NEW().setv("msg", msg).setv("users", users).setv("tools", tools);
        HttpUtil.post(gatewayUrl, Json.toJson(body, JsonFormat.compact()));
    }
}
