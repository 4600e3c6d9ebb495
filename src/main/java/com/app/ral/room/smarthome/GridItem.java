/*
 * Plain holder for one field's title, id, data type and content text. GridViewAdapter displays the
 * title and content; id and dataType are only carried along here.
 */
package com.app.ral.room.smarthome;

/**
 * One field of a struct property, shown in its grid.
 */
public class GridItem {
    private String title;
    private String id;
    private String dataType;
    /**
     * Text shown in the cell's content view; it may be null, as no default is set.
     */
    private String content;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
