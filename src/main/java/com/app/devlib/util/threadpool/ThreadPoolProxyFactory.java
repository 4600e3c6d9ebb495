/*
 * Lazily builds one shared ThreadPoolProxy under a class lock with a double null check, then hands
 * that same instance to every caller.
 */
package com.app.devlib.util.threadpool;

/***
 * 线程池的工厂
 */
public class ThreadPoolProxyFactory {
    static ThreadPoolProxy mNormalThreadPoolProxy;//定义以静态变量

    static ThreadPoolProxy mDownLoadThreadPoolProxy;
    //获取普通的代理对象
    public static ThreadPoolProxy getNormalThreadPoolProxy(int size) {
        if (mNormalThreadPoolProxy == null) {
            synchronized (ThreadPoolProxyFactory.class) {//同步锁 保证单例
                if (mNormalThreadPoolProxy == null) {
                    // The size is used only on this first call; later calls return the pool built
                    // then, whatever size they pass.
                    mNormalThreadPoolProxy = new ThreadPoolProxy(size, size);//普通的代理对象
                }
            }
        }
        return mNormalThreadPoolProxy;
    }

}
