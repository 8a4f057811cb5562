package cn.sydania.ads.gtch.google.com.playmadsdk.http;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * 接口请求完成时的回调
 */
public interface ResponseListener {
    /*
     *@param statusCode 请求后返回结果的状态码，没有响应（网络失败、超时、地址错误）时为-1，此时headers与stream为null
     */
    void onResponse(int statusCode, Map<String, List<String>> headers, InputStream stream);
}
