/*
 * Caches one OSS client, rebuilding it when the server address, minus trailing slashes, differs
 * from the cached endpoint; synchronized so concurrent first calls build it once.
 */
package com.example.yanmo.utils;

import android.content.Context;

import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;

/**
 * @description: OSS对象存储客户端，endpoint 与后台同一地址（系统属性 yanmo.server）
 **/
public class OssClient {
    private static OSS oss;
    private static String endpoint;

    public static synchronized OSS getOssClient(Context context) {
        String server = ApiUtils.getServer().replaceAll("/+$", "");
        if (oss == null || !server.equals(endpoint)) {
            endpoint = server;
            // Hands over the application context rather than the caller's, since the client
            // outlives this call; key and secret come from system properties.
            oss = new OSSClient(context.getApplicationContext(), endpoint,
                    new OSSPlainTextAKSKCredentialProvider(System.getProperty("yanmo.oss.key", "yanmo"),
                            System.getProperty("yanmo.oss.secret", "yanmo")));
        }
        return oss;
    }
}
