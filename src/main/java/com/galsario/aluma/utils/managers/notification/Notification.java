/*
 * Carries everything needed to post one notification and to create its channel, as a read-only
 * value assembled by the nested Builder. The Builder takes the notification ID in its constructor
 * and collects the other fields through chained setters. build then copies every field into a new
 * Notification; its constructor is private, so Builder is the only way to make one. Any field
 * never set keeps its Java default: null for strings, 0 for ints.
 */
package com.galsario.aluma.utils.managers.notification;

public class Notification {
    // Notification
    private int notificationID;
    private String notificationContentTitle;
    private String notificationContentText;
    /**
     * Handed to the notification builder unchanged; if never set it is 0, which matches the
     * default priority level.
     */
    private int notificationPriority;
    /**
     * Used as the expanded text of a big-text style when the notification is shown.
     */
    private String notificationBigTextStyle;

    // Notification Channel
    private String channelID;
    private String channelName;
    private String channelDescription;
    /**
     * Passed as the importance when the channel is created; left unset it is 0, which Android
     * treats as no importance.
     */
    private int channelImportance;

    /**
     * Private, so a Notification can only come from Builder.build.
     */
    private Notification() { }

    public int getID() {
        return notificationID;
    }

    public String getContentTitle() {
        return notificationContentTitle;
    }

    public String getContentText() {
        return notificationContentText;
    }

    public int getPriority() {
        return notificationPriority;
    }

    public String getBigTextStyle() {
        return notificationBigTextStyle;
    }

    public String getChannelID() {
        return channelID;
    }

    public String getChannelName() {
        return channelName;
    }

    public String getChannelDescription() {
        return channelDescription;
    }

    public int getChannelImportance() {
        return channelImportance;
    }

    public static class Builder {
        // Notification
        private int notificationID;
        private String notificationContentTitle;
        private String notificationContentText;
        private int notificationPriority;
        private String notificationBigTextStyle;

        // Notification Channel
        private String channelID;
        private String channelName;
        private String channelDescription;
        private int channelImportance;

        /**
         * The ID is the one value taken up front. Posting a later notification with the same ID
         * replaces the earlier one, and removal looks notifications up by this ID.
         */
        public Builder(int notificationID) {
            this.notificationID = notificationID;
        }

        /**
         * Each setter overwrites any earlier value and returns this same builder, so calls can be
         * chained in any order.
         */
        public Builder setContentTitle(String notificationContentTitle) {
            this.notificationContentTitle = notificationContentTitle;
            return this;
        }

        public Builder setContentText(String notificationContentText) {
            this.notificationContentText = notificationContentText;
            return this;
        }

        public Builder setPriority(int notificationPriority) {
            this.notificationPriority = notificationPriority;
            return this;
        }

        public Builder setBigTextStyle(String notificationBigTextStyle) {
            this.notificationBigTextStyle = notificationBigTextStyle;
            return this;
        }

        public Builder setChannelID(String channelID) {
            this.channelID = channelID;
            return this;
        }

        public Builder setChannelName(String channelName) {
            this.channelName = channelName;
            return this;
        }

        public Builder setChannelDescription(String channelDescription) {
            this.channelDescription = channelDescription;
            return this;
        }

        public Builder setChannelImportance(int channelImportance) {
            this.channelImportance = channelImportance;
            return this;
        }

        /**
         * Copies the builder's current values into a fresh object. Later setter calls therefore do
         * not change notifications already built, and one builder can produce several.
         */
        public Notification build() {
            Notification notification = new Notification();

            // Notification
            notification.notificationID = notificationID;
            notification.notificationContentTitle = notificationContentTitle;
            notification.notificationContentText = notificationContentText;
            notification.notificationPriority = notificationPriority;
            notification.notificationBigTextStyle = notificationBigTextStyle;

            // Notification Channel
            notification.channelID = channelID;
            notification.channelName = channelName;
            notification.channelDescription = channelDescription;
            notification.channelImportance = channelImportance;

            return notification;
        }
    }
}
