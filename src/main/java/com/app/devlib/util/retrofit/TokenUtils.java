/*
 * Classifies a saved expiry time, in epoch seconds, against the current clock using a 60-second
 * margin.
 */
package com.app.devlib.util.retrofit;

public class TokenUtils {
    public static final int CHECK_TOKEN_TIME = 60;

    private static final class TokenUtilsInstance {
        private static final TokenUtils instance = new TokenUtils();
    }

    public static TokenUtils getInstance() {
        return TokenUtilsInstance.instance;
    }

    /**
     * 校验token和时间戳是否过期或失效
     *
     * @param expire 过期时间戳
     * @return 0 已过期  1 有效  -1 未设置
     */
    public static int checkIsExpire(long expire) {
        // Zero or negative means nothing was saved, and the method returns -1. For example, expire
        // 1100 at time 1050 leaves 50, which is not above 60, so it returns 0.
        if (expire > 0) {
            long time = System.currentTimeMillis() / 1000;
            long result = expire - time;
            if (result > CHECK_TOKEN_TIME) {
                return 1;
            }else {
                return 0;
            }
        } else {
            return -1;
        }
    }
}
