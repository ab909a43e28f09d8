/*
 * Mutable description of a pop-up: a title, body text, a left and a right button each with its own
 * label and click callback, and an integer priority. Callers fill it through setters and read it
 * back through getters; nothing here calls the listeners or interprets the priority.
 */
package com.galsario.aluma.models;

public class PopUpObject {

    private String title;
    private String description;

    private String btnLeftTitle;
    private PopUpListenerButtonLeft listenerLeft;

    private String btnRightTitle;
    private PopUpListenerButtonRight listenerRight;

    private int priority;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getBtnLeftTitle() {
        return btnLeftTitle;
    }

    public void setBtnLeftTitle(String btnLeftTitle) {
        this.btnLeftTitle = btnLeftTitle;
    }

    public PopUpListenerButtonLeft getListenerLeft() {
        return listenerLeft;
    }

    public void setListenerLeft(PopUpListenerButtonLeft listenerLeft) {
        this.listenerLeft = listenerLeft;
    }

    public String getBtnRightTitle() {
        return btnRightTitle;
    }

    public void setBtnRightTitle(String btnRightTitle) {
        this.btnRightTitle = btnRightTitle;
    }

    public PopUpListenerButtonRight getListenerRight() {
        return listenerRight;
    }

    public void setListenerRight(PopUpListenerButtonRight listenerRight) {
        this.listenerRight = listenerRight;
    }

    /**
     * Single-method callback for the left button, so a lambda can be passed to setListenerLeft.
     */
    public interface PopUpListenerButtonLeft {
        void onLeftClicked();
    }

    /**
     * A separate type from the left callback, so an object implementing only the left interface is
     * not accepted by setListenerRight.
     */
    public interface PopUpListenerButtonRight {
        void onRightClicked();
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
