/*
 * A serializable upgrade notice: text fields for content, ID, template, message, title, state and
 * start and end times, plus an isUpgrading flag, each with a getter and setter pair.
 */
package app.ui.model;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java derives one from the class shape, and adding or
 * renaming members makes earlier serialized copies fail to load.
 */
public class UpgradeInfo implements Serializable {

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    /**
     * The getter and the field share the name isUpgrading, which Java allows because methods and
     * fields live in separate namespaces.
     */
    public boolean isUpgrading() {
        return isUpgrading;
    }

    /**
     * The parameter is named upgrading, so this plain assignment targets the field without needing
     * this.
     */
    public void setUpgrading(boolean upgrading) {
        isUpgrading = upgrading;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String content; //Upgrade notice content
    public String id;      //Upgrade notice ID
    public String template;
    public String message;
    public String title;
    /**
     * The times stay raw strings, and this class neither parses them nor checks their format or
     * order.
     */
    public String startTime; //Start time
    public String endTime;  //End time
    public boolean isUpgrading;
    public String state;

    /**
     * The output is labeled "UpgradeNoticeDto" rather than the class name.
     */
    @Override
    public String toString() {
        return "UpgradeNoticeDto{" +
                "content='" + content + '\'' +
                ", id='" + id + '\'' +
                ", template='" + template + '\'' +
                ", message='" + message + '\'' +
                ", title='" + title + '\'' +
                ", startTime='" + startTime + '\'' +
                ", endTime='" + endTime + '\'' +
                ", isUpgrading=" + isUpgrading +
                ", state='" + state + '\'' +
                '}';
    }
}
