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
     * Hands out the content once, typed as the caller's variable (an ApiError from an
     * Event<BaseError>). Later calls return null, while peekContent still returns it.
     */
    @SuppressWarnings("unchecked")
    public <C extends T> C getContentIfNotHandled() {
        if (isHandled) return null;

        isHandled = true;
        return (C) content;
    }

    public T peekContent() { return content; }
}
