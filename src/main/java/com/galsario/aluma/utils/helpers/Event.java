package com.galsario.aluma.utils.helpers;

public class Event<T> {
    private T content;
    private boolean isHandled = false;

    public Event(T content) {
        this.content = content;
    }

    public boolean isHandled() {
        return isHandled;
    }

    /**
     * Hands out the content once. Later calls return null, while peekContent still returns it.
     */
    public T getContentIfNotHandled() {
        if (isHandled) return null;

        isHandled = true;
        return content;
    }

    public T peekContent() { return content; }
}
