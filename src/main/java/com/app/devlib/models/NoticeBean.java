package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

public class NoticeBean extends BaseBean {
    /**
     * "content": "系统通知……",
     * "createdAt": 1600242331000,
     * "id": 3,
     * "publishAt": 1600242331000,
     * "sourceId": 0,
     * "thumb": "",
     * "title": "系统通知",
     * "type": 1
     */
    public String content, title, thumb, createdAt, publishAt;
    /**
     * createdAt and publishAt are Strings even though the sample shows numbers.
     */
    public int id, type, sourceId;
}
