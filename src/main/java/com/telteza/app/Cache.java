package com.telteza.app;

import com.telteza.app.model.Movie;

/** 简单的静态内存缓存。 */
public class Cache {
    /** 当前电影条目。 */
    public static Movie current;
}
