/*
 * Two URL helpers built on OkHttp's HttpUrl: one appends query parameters to a base URL, and the
 * other turns protocol-relative or root-relative paths into absolute URLs.
 */
package m20.bgm.downloader.utils;

import java.util.Map;

import okhttp3.HttpUrl;

public class UrlUtils {

    /**
     * Each map value is cast to String, so values must be Strings. Keys are added in the map's
     * iteration order, and the builder encodes them.
     */
    public static String getParamUrl(String requestUrl, Map<String, ?> paramMap){
        HttpUrl httpUrl = HttpUrl.parse(requestUrl);
        HttpUrl.Builder httpBuilder = httpUrl.newBuilder();
        if (paramMap!=null && paramMap.size()>0){
            for (String key : paramMap.keySet()){
                //追加查询参数
                httpBuilder.addQueryParameter(key, (String) paramMap.get(key));
            }
        }
        return httpBuilder.build().toString();
    }

    /**
     * 在URL间做转换方法
     * @param URL URL路径
     * @param host URL主机
     * @param prefix URL前缀（协议）
     * @return 已转换的URL
     */
    public static String pathConvert(String URL, String host, String prefix){
        String converted = URL;
        if(URL.startsWith("//")){
            converted = prefix + ":" + URL;
        }else if(URL.startsWith("/")){
            converted = prefix + "://" + host + URL;
        }
        return converted;
    }
}
