package com.galsario.aluma.utils;

/**
 * A class with constants used throughout the app like keys for bundles, events' names, etc.
 */
public class Const {

    /**
     * Indicator of a general success or failure.
     */
    public enum GeneralStatus {
        SUCCESS, FAIL
    }

    /**
     * Indicator for the status of the progress boolean's action status.
     */
    public enum ProgressStatus {
        START_PROGRESS, STOP_PROGRESS
    }

    /**
     * Indication for the actions regarding the device in the MyDevices screen.
     */
    public enum MyDevicesStatus {

        /**
         * This code is for all the devices that have a safety service embedded in them.
         */
        HANDLE_KATANA_SAFETY_SERVICE,

        /**
         * This one is for the devices that the app connects to.
         */
        CONNECT_TO_DEVICE,

        /**
         * The observe code is for devices that can't be controlled from the app
         */
        OBSERVE_DEVICE,

        /**
         * The UNPAIRED code is for devices that are not paired
         */
        UNPAIRED_DEVICES,

        /**
         * The KEY_FOB_UI_HANDLE code is for a key fob device that could be paired or unpaired and has different resources to display.
         */
        KEY_FOB_UI_HANDLE,

        /**
         * The default code.
         */
        DEFAULT
    }


    /**
     * A class of constants that are related to the service.
     */
    public static final class Service {

        /**
         * The key of the current service running.
         */
        public static final String IS_DEVICE_BEACON_SERVICE_RUNNING = "is_arc_beacon_service_running";

        /**
         * The key of the notification action for when the service needs to respond to a ping device from the device.
         */
        public static final String PING_DEVICE_BROADCAST = "PingDeviceBroadcastHandledInService";

        /**
         * The key of the notification action for when the service needs to respond to a ping device about the battery status from the device.
         */
        public static final String PING_DEVICE_BATTERY = "PingDeviceBatteryBroadcastHandledInService";

        /**
         * The notification id of the service.
         */
        public static final int ARC_SERVICE_ID = 420;

        /**
         * The notification id of the location update service.
         */
        public static final int LOCATION_SERVICE_ID = 43280;

        /**
         * The notification id of the alarm's audio service.
         */
        public static final int AUDIO_ALERT_SERVICE_ID = 43281;

        /**
         * A key that would indicate to a job service that the app needs to restart its service.
         */
        public static final String RESTART_SERVICE = "com.galsario.aluma.KatanaApp_RESTART";

        /**
         * The id of the job that checks that the service is running.
         */
        public static final int RESTART_SERVICE_JOB = 1919;
    }

    /**
     * Constants for the notification channels.
     */
    public static final class Notifications {

        /**
         * Constants that define the channel id and its parameters.
         */
        public static final String CHANNEL_ID = "channelID";
        public static final String CHANNEL_NAME = "channelName";
        public static final String CHANNEL_DESCRIPTION = "channelDescription";
        public static final String CHANNEL_IMPORTANCE = "channelImportance";

        /**
         * Constants that represent the keys of the notification content.
         */
        public static final String NOTIFICATION_ID = "notificationID";
        /**
         * NotificationManager replaces a shown notification when another is posted with the same
         * id and tag. The numeric ids in this class (1500 to 1514) and the service ids (420, 43280
         * and 43281) are all distinct, and reusing one would make the later notification replace
         * the earlier one.
         */
        public static final String NOTIFICATION_PRIORITY = "notificationPriority";
        public static final String NOTIFICATION_TITLE = "notificationTitle";
        public static final String NOTIFICATION_TEXT = "notificationText";
        public static final String LINK_LOSS_TAG = "linkLossID";

        /**
         * A push notification's code for an SSN (Safe Social Network) rejection.
         */
        public static final String PUSH_SSN_REJECTION = "1";

        /**
         * A push notification's code for when someone needs help.
         */
        public static String PUSH_HELP = "4";

        /**
         * The constant that represent the alert notification's id.
         */
        public static final int ALERT_ID = 1500;

        /**
         * The constant that represent the wristband notification's id.
         */
        public static final int WRISTBAND_ID = 1501;

        /**
         * The id for the location update notification's id.
         */
        public static final int LOCATION_ID = 1502;

        /**
         * The id for the safe list notification's id.
         */
        public static final int SAFE_LIST_ID = 1503;

        /**
         * The constant that represent the device notification's id.
         */
        public static final int DEVICE_ID = 1504;

        /**
         * The constant that represent the general error notification's id.
         */
        public static final int GENERAL_ERROR_ID = 1505;

        /**
         * The constant that represent the rejection notification's id.
         */
        public static final int SAFE_LIST_REJECTION = 1506;

        /**
         * The constant that represent the bluetooth notification's id.
         */
        public static final int BLUETOOTH_ID = 1507;

        /**
         * The constant that represent the device connection status notification's id.
         */
        public static final int DEVICE_CONNECTION_STATUS = 1508;

        /**
         * The constant that represent the outside the U.S error notification's id.
         */
        public static final int OUTSIDE_US_ERROR_ID = 1509;

        /**
         * The id for the center notification.
         */
        public static final int CENTER_ID = 1510;

        /**
         * The id of the notification for multiple issues.
         */
        public static final int MULTIPLE_ISSUES = 1511;

        /**
         * The id of the notification when the wallet needs to be updated.
         */
        public static final int WALLET_UPDATE_ISSUE = 1512;

        /**
         * The id of the notification for an issue while the alarm is on.
         */
        public static final int ALARM_ON_ISSUE = 1513;

        /**
         * The id of a general message to the user.
         */
        public static final int GENERAL_MESSAGE = 1514;
    }

    /**
     * Constants of error codes that can be received to indicate to the user that something has gone wrong.
     */
    public static final class ErrorCodes {

        /***
         * A code to indicate that the request was successfully made to the server.
         */
        public static final int SUCCESS = 200;

        /**
         * The token and the alarm id are missing.
         */
        public static final int MISSING_TOKEN_AND_ALARM_ID = 101;

        /**
         * The auth token is incorrect.
         */
        public static final int AUTH_TOKEN_INCORRECT = 103;

        /**
         * System and Twilio error codes.
         */
        public static final int ERROR_SYSTEM = 1000;
        /**
         * ERROR_TWILIO (105) sits in the same 1xx range as MISSING_TOKEN_AND_ALARM_ID (101) and
         * AUTH_TOKEN_INCORRECT (103), while ERROR_SYSTEM is 1000. A new code must not reuse 101,
         * 103, 105, 200 or 1000.
         */
        public static final int ERROR_TWILIO = 105;

    }

    /**
     * Constants that are related to the battery of the device.
     */
    public static final class BatteryData {

        /**
         * The battery level where we label the battery as full.
         */
        public static final double FULL_VOLTAGE = 2.9;

    }

    /**
     * Constants that are related to the device's signals.
     */
    public static final class DeviceSignal {

        /**
         * The UUID of the key fob iBeacon.
         */
        public static final String KEY_FOB_BEACON_UUID = "43AEB008-21BF-4B10-B5CF-9B9032038BD1".toLowerCase();

        /***
         * The minor value of the key fob iBeacon.
         */
        public static final int KEY_FOB_BEACON_MINOR = 4;

        /**
         * The major value of the device's iBeacon.
         */
        public static final int DEVICE_IBEACON_MAJOR = 1;

        /**
         * Wallet variable for the periodic update identification.
         */
        public static final int WALLET_PERIODIC_UPDATE_MINOR = 4;

        /**
         * The major value of the Aluma arc's iBeacon.
         */
        public static final int ARC_IBEACON_MAJOR = 1;

        /**
         * A request to find out what the device ID is.
         */
        public static final String ASK_FOR_DEVICE_ID = "Aluma:id";

        /**
         * A request to flash the firmware of the device.
         */
        public static final String ALUMA_OTA = "Aluma:OTA";
        /**
         * This is the wallet form of ALUMA_OTA, with "KTN:" in place of "Aluma:".
         */
        public static final String KTN_OTA = "KTN:OTA";

        /***
         * This is the code for getting the device's firmware version.
         */
        public static final String A_FIRMWARE_VERSION = "Aluma:ver";

        /***
         * The firmware version message prefix.
         */
        public static final String KATANA_VERSION = "Katana:v";

        /**
         * A message from the device to the app about its OK status.
         */
        public static final String A_ALUMA_OK = "Ack:OK";

        /**
         * A message from the device to the app about its Panic alarm ON status.
         */
        public static final String A_PANIC_ALARM_ON = "Ack:P";

        /**
         * A message from the device to the app about its Panic alarm OFF status.
         */
        public static final String A_PANIC_ALARM_OFF = "Ack:p";

        /**
         * A message from the device to the app about its Silent alarm ON status.
         */
        public static final String A_SILENT_ALARM_ON = "Ack:S";

        /**
         * A message from the device to the app about its Silent alarm OFF status.
         */
        public static final String A_SILENT_ALARM_OFF = "Ack:s";

        /**
         * From the device to an app about the battery status.
         */
        public static final String A_BATT = "Ack:batt";

        /**
         * The id of the device in HEX is formatted in 2 different characteristics.
         */
        public static final String DEVICE_ID_1 = "idX";
        public static final String DEVICE_ID_2 = "idY";

        /***
         * A class of all the constants related to the arc.
         */
        public static final class Arc {

            /**
             * The prefixes for to know what did the device sent to the app.
             */
            public static final String D_FIRMWARE_VERSION = "Aluma:v";
            /**
             * These prefixes differ from one another only by letter case: "Aluma:S" is silent on
             * and "Aluma:s" is silent off, and P/p work the same way. Matching must therefore stay
             * case-sensitive, because equalsIgnoreCase or toLowerCase would read an OFF message as
             * ON. "Aluma:v" is also a prefix of the outgoing "Aluma:ver" command, so a startsWith
             * check on it matches that string too.
             */
            public static final String D_SILENT_ALARM_ON = "Aluma:S";
            public static final String D_SILENT_ALARM_OFF = "Aluma:s";
            public static final String D_PANIC_ALARM_ON = "Aluma:P";
            public static final String D_PANIC_ALARM_OFF = "Aluma:p";
            public static final String D_ALUMA_OK = "Aluma:OK";
            /**
             * The arc and the wallet both use "Batt:" for battery messages, so this prefix alone
             * does not tell which device sent one.
             */
            public static final String D_BATTERY_STATUS = "Batt:";

            /**
             * Commands that app sends to the arc.
             */
            public static final String A_FIRMWARE_VERSION = "Aluma:ver";
            public static final String GET_BATTERY_STATUS = "Aluma:batt";
            public static final String ASK_FOR_DEVICE_ID = "Aluma:id";
        }

        /***
         * A class of all the constants related to the wallet.
         */
        public static final class Wallet {

            /**
             * The prefixes for to know what did the device sent to the app.
             */
            public static final String D_WALLET_FIRMWARE_VERSION = "KTN:v";
            /**
             * As with the arc, ON and OFF differ only in case (S/s, P/p), and "KTN:v" is a prefix
             * of the "KTN:ver" command below.
             */
            public static final String D_WALLET_SILENT_ALARM_ON = "KTN:S";
            public static final String D_WALLET_SILENT_ALARM_OFF = "KTN:s";
            public static final String D_WALLET_PANIC_ALARM_ON = "KTN:P";
            public static final String D_WALLET_PANIC_ALARM_OFF = "KTN:p";
            public static final String D_WALLET_ALUMA_OK = "KTN:OK";
            public static final String D_WALLET_BATTERY_STATUS = "Batt:";

            /**
             * Messages of the wallet's buttons.
             */
            public static final String RIGHT_WALLET_BUTTON = "KTN:br";
            public static final String LEFT_WALLET_BUTTON = "KTN:bl";

            /**
             * Commands that app sends to the wallet.
             */
            public static final String A_FIRMWARE_VERSION = "KTN:ver";
            public static final String GET_BATTERY_STATUS = "KTN:batt";
            public static final String ASK_FOR_DEVICE_ID = "KTN:id";
        }

    }

    /**
     * Constants of Bluetooth setting for scanning and other things regarding bluetooth.
     */
    public static final class BluetoothSettings {

        /**
         * Constants that are related to the Aluma.
         */
        public static final long ADD_BEACON_TIMEOUT_IN_MILLIS = 375;

        /**
         * Constants that relate to the scanning of the beacon like for how long we should leave the beacon running to discover it and etc.
         */
        public static final long BEACON_EXIT_TIME_IN_MILLIS = 20000;

        /***
         * Some constants to describe what to search in the devices names that the arc broadcasts.
         */
        public static final String ALUMA = "Aluma";
        /**
         * Matching is case-sensitive, and "Katana" does not occur in "KATANAWallet:". A search for
         * KATANA therefore finds arc names and not wallet names, while a case-insensitive search
         * would match both.
         */
        public static final String KATANA = "Katana";
        /**
         * Messages starting with KATANA_VERSION ("Katana:v") also start with this prefix, so a
         * startsWith check on it does not separate discovery names from version messages.
         */
        public static final String ARC_DISCOVERY_PREFIX = "Katana:";
        public static final String WALLET_DISCOVERY_PREFIX = "KATANAWallet:";
        /**
         * "DfuTarg" starts with neither discovery prefix above, so a scan filtered on those
         * prefixes does not find a device advertising this name.
         */
        public static final String WALLET_OTA_UPDATE_DEVICE_NAME = "DfuTarg";
        public static final String KEYFOB_DISCOVERED = "keyfob_discovered";

        /**
         * UUIDs for characteristics and services.
         */
        public static final String ALUMA_BLE_SERVICE_UUID = "00510001-3a03-0dab-b24f-07dfad6ef352";
        /**
         * The three UUIDs differ only in the last four digits of the first group: 0001 for the
         * service, 0002 for TX and 0003 for RX. They are kept lowercase. UUID.fromString accepts
         * either case, but String.equals against an uppercase UUID string does not match.
         */
        public static final String ALUMA_BLE_CHAR_TX = "00510002-3a03-0dab-b24f-07dfad6ef352";
        public static final String ALUMA_BLE_CHAR_RX = "00510003-3a03-0dab-b24f-07dfad6ef352";

        /**
         * The response that we expect to get from the device when we add a new beacon/tracker (AKA pairing).
         */
        public static final String ALUMA_OK = "AlumaOkFromDevice";

        /**
         * The event that gets broadcasted when Aluma is paired and we have a device that is dangerous.
         */
        public static final String ALUMA_PANIC_EVENT = "AlumaPanicDeviceEvent";

        /**
         * The event that gets broadcasted when Aluma is paired and we have a device that relaxes.
         */
        public static final String ALUMA_PANIC_DONGLE_BACK_IN = "AlumaPanicDeviceDongleBackInEvent";

        /**
         * The event that gets broadcasted when Aluma is paired and we have a device that is silent.
         */
        public static final String ALUMA_SILENT_EVENT = "AlumaSilentDeviceEvent";

        /**
         * The event that gets broadcasted when Aluma is paired and we have a device that just stopped being silent and we want to turn off our siren.
         */
        public static final String ALUMA_SILENT_EVENT_OFF = "AlumaSilentDeviceEventOff";

        /**
         * The event that gets broadcasted when standing near Aluma and we have a data about the battery.
         */
        public static final String ALUMA_BATTERY_EVENT = "AlumaBatteryEvent";

        /**
         * The action of a device event broadcast.
         */
        public static final String ALUMA_DEVICE_EVENT = "com.galsario.aluma.ALUMA_DEVICE_EVENT";

        /**
         * A broadcast to tell all the activities that we disconnected from the device.
         */
        public static final String DEVICE_DISCONNECTED = "DeviceDisconnectedBroadcast";

        /**
         * A broadcast to tell all the activities that we connected to the device.
         */
        public static final String DEVICE_CONNECTED = "DeviceConnectedBroadcast";

        /**
         * An intent that holds the last connected device's name or null if there isn't such a device.
         */
        public static final String ALUMA_SELECTED_DEVICE_LOCAL = "AlumaSelectedDeviceLocal";

        /**
         * An key that holds an integer signal of the battery level of the device.
         */
        public static final String ALUMA_BATTERY_LVL = "AlumaBatteryLvl";

        /**
         * This state represents a connection error.
         */
        public static final String ERROR_CONNECTION_STATE_CHANGE = "Error on connection state change";

        /**
         * The broadcast that we use to send a disconnect upon clicking a button what disconnects the user from the device.
         */
        public static final String DISCONNECT_DEVICE = "DisconnectDeviceBroadcast";

        /***
         * A broadcast to tell all the activities about an inner device event.
         */
        public static final String ALUMA_DEVICE_INNER_EVENT = "AlumaDeviceInnerEvent";

        /**
         * A broadcast for when the state of the bluetooth get change.
         */
        public static final String BLUETOOTH_STATE_CHANGE = "BluetoothStateChangeBroadcast";

        /***
         * The device's connection states.
         */
        public static final String DEVICE_STATUS = "DeviceStatusBroadcast";

        /**
         * The device status request that you send to get a broadcast upon getting the info about the current connection or changes within it.
         */
        public static final String DEVICE_STATUS_REQ = "DeviceStatusReqBroadcast";

        /**
         * The device's errors.
         */
        public static final String DEVICE_ERROR = "DeviceErrorBroadcast";

        /**
         * A broadcast to send an error back via broadcast.
         */
        public static final String DEVICE_ERROR_TYPE = "DeviceErrorTypeBroadcast";

        /**
         * A broadcast to send the data to the device.
         */
        public static final String SEND_DATA_TO_DEVICE = "SendDataToDevice";
        public static final String SEND_DATA_TO_DEVICE_CONTENT = "SendDataToDeviceContent";


        /**
         * The actions of the activity that relates to the iBeacon by a pending intent.
         */
        public static final String I_BEACON_ACTION = "IBeaconAction";
        public static final String I_BEACON_ACTION_INTENT = "IBeaconActionIntent";
    }

    /**
     * The constants that are related to the location services.
     */
    public static final class LocationSettings {

        /**
         * The parameters for the location update service.
         */
        public static final double LOCATION_DISTANCE_M_THRESH = 20; //in meters
        public static final int LOCATION_DISTANCE_M_LOW = 50; //in meters
        /**
         * Android reports Location.getAccuracy() as a float in meters, so this float compares with
         * it directly. A smaller value here is a stricter requirement.
         */
        public static final float ACCURACY_M_THRESH = 5; //the accuracy level that the user need to be in, in order for us to send the data
        /**
         * 30000000000 ns is 30 seconds. The L suffix is required because the value is above
         * Integer.MAX_VALUE (2147483647). It is in nanoseconds while the intervals below are in
         * milliseconds, so comparing it with a millisecond clock would be off by a factor of
         * 1000000.
         */
        public static final long LOCATION_UPDATE_TIME_NS_MAX = 30000000000L; //the time before we consider our location data to be to old. value should be in nanoseconds
        /**
         * 3000 ms is 3 s between updates at the high rate, and 10000 ms is 10 s at the low rate.
         * Both are above the 1000 ms of LOCATION_UPDATE_INTERVAL_MAX_MS.
         */
        public static final int LOCATION_UPDATE_TIME_MS_HIGH = 3000; //the intervals between location updated for a high tracking rate
        public static final int LOCATION_UPDATE_TIME_MS_LOW = 10000; //the intervals between location updated for a low tracking rate
        public static final int LOCATION_UPDATE_INTERVAL_MAX_MS = 1000; //the smallest interval between location updates is 1 second
        public static final int LOCATION_UPDATE_TASK_INIT_DELAY = 500; //the delay before starting the task in milliseconds

        /**
         * Used as a key for broadcasting the last known location of the user.
         */
        public static final String BROADCAST_LAST_KNOWN_LOCATION = "BroadcastLastKnownLocation";

        /**
         * The values of each tracking rate that can be asked of the tracker service and the tracking data objects keys.
         */
        public static final int NO_TRACKING = 0;
        /**
         * NO_TRACKING is 0, which is Java's default for an int field, so a rate field that is
         * never assigned reads as no tracking.
         */
        public static final int LOW_TRACKING = 1;
        public static final int HIGH_TRACKING = 2;
        public static final String HIGH_TRACKING_KEY = "HighTrackingKey";
        public static final String LOW_TRACKING_KEY = "LowTrackingKey";
        public static final String NO_TRACKING_KEY = "NoTrackingKey";
    }

    /**
     * A class of Intent constants.
     */
    public static final class IntentData {

        /**
         * Constants that hold the number of the code that we use to receive results from an activity.
         */
        public static final int LAUNCH_SUB_DETAILS_REQUEST = 121;
        /**
         * A request code only needs to be distinct among those handled by the same
         * onActivityResult or onRequestPermissionsResult. Codes 100 to 121 are all in use below
         * except 103 and 104. The androidx FragmentActivity accepts only codes that fit in the
         * lower 16 bits, from 0 to 65535.
         */
        public static final int REQUEST_CODE_ASK_MAIN_PERMISSIONS = 120; //permissions to ask in the main activity
        public static final int REQUEST_CODE_BROWSER = 118; //obtains result from the browser when accessing a link
        public static final int OPEN_LINK_IN_BROWSER = 119;
        public static final int SEND_SAFE_LIST_EMAIL = 117;
        public static final int CALL_SAFE_LIST_USER = 116;
        public static final int SEND_SMS_REQUEST_CODE = 115;
        public static final int REQUEST_CODE_WEBVIEW = 114;
        public static final int REQUEST_CODE_ASK_STORAGE_PERMISSIONS = 113; //permissions to ask for all the needed storage permissions
        public static final int ADD_USER_RESULT_CODE = 101;
        public static final int PHONE_CONTACT_RESULT_CODE = 102;
        public static final int PHONE_PREFIX_RESULT_CODE = 100; //result when trying to access the phone for a country code
        public static final int REQUEST_CODE_ASK_CALL_PERMISSIONS = 112;
        /**
         * 11200 and 1120 reuse the digits of 112 but are separate codes. 11200 still fits in 16
         * bits, which allows up to 65535.
         */
        public static final int REQUEST_CODE_ASK_CALL_PERMISSIONS_CALL = 11200;
        public static final int REQUEST_CODE_ASK_CALL_PERMISSIONS_FRAGMENT = 1120;
        public static final int REQUEST_CODE_ASK_CONTACTS_PERMISSIONS = 111;
        public static final int REQUEST_CODE_ASK_LOCATION_PERMISSIONS = 110;
        public static final int REQUEST_TAKE_PHOTO = 109;
        public static final int REQUEST_CODE_ASK_CAMERA_PERMISSIONS = 108;
        public static final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 107;
        public static final int PICK_IMAGE_FROM_PHONE = 106;
        public static final int GPS_ACTIVITY_RESULT = 105; //obtains result from the gps

        /***
         * Intent data keys of the alarm response data.
         */
        public static final String ALARM_RESPONSE_DATA = "AlarmResponseData";
        public static final String ALARM_RESPONSE_DATA_UPDATE = "AlarmResponseDataUpdate";

        /**
         * Fire a popup bundle argument.
         */
        public static final String FIRE_USER = "FireUser";
        public static final String FIRE_USER_SAFE_LIST = "FireUserSafeList";
        public static final String FIRE_USER_SAFE_LIST_NO = "FireUserSafeListNo";

        /**
         * Alert popup keys for panic and silent alarms.
         */
        public static final String PANIC_NO = "PanicNo";
        public static final String SILENT_NO = "SilentNO";

        /**
         * When an alert goes off it broadcasts this action to the main activity so that we can make the changes that we need on the UI.
         */
        public static final String ACTIVATE_ALERT_MAIN_ACTIVITY = "alert_on_main_activity";

        /***
         * Whether a device is already paired.
         */
        public static final String ALREADY_PAIRED = "AlreadyPaired";

        /**
         * A bundle parameter that tells if the user is subscribed or not.
         */
        public static final String IS_SUBSCRIBED = "is_subscribed";

        /**
         * An intent that is broadcasted when we cancel the alarm.
         */
        public static final String CANCEL_ALARM_BROADCAST = "alarm_canceled";

        /**
         * An intent that is broadcasted when we cancel the alarm for the user that is not subscribed.
         */
        public static final String CANCEL_ALARM_NOT_SUBSCRIBED_BROADCAST = "alarm_canceled_not_subscribed";

        /***
         * Whether the account exists.
         */
        public static final String IS_ACCOUNT_EXISTS = "isAccountExists";

        /***
         * Subscription stage for choosing the type of subscription for the user.
         */
        public static final String SUBSCRIPTION_TYPE = "SubscriptionType";

        /***
         * When the activity is revealed from the MainActivity.
         */
        public static final String IS_FROM_MAIN = "IsFromMain";

        /***
         * Tells that the app was updated.
         */
        public static final String APP_UPDATED = "app_updated";

        /**
         * The bundle telling us if in region or out of region.
         */
        public static final String IN_REGION = "inRegion";

        /**
         * When an alarm get canceled from the device.
         */
        public static final String ALARM_CANCELATION_FROM_DEVICE = "AlarmCancelationFromDevice";

        /**
         * The type of the connected device.
         */
        public static final String DEVICE_TYPE = "connected_device_type";

        /**
         * The bundle of triggering the beacon region alarm.
         */
        public static final String BEACON_ENTER_EXIT_REGION = "beaconEnterExitRegion";
        public static final String BT_LINK_LOST = "linkLost";

        /**
         * Trigger an alert off when the phone has entered a region that has the rang of the beacon.
         */
        public static final String BEACON_ALARM_ACTIVATION = "beaconAlarmActivation";

        /**
         * The intent action for the location update service.
         */
        public static final String LOCATION_UPDATE_INTENT_FILTER = "IntentLocationUpdateFilter";

        /**
         * The key of the location data update.
         */
        public static final String LOCATION_DATA = "LocationDataUpdate";

        /**
         * Broadcast the battery level data, so we will be able to log it.
         */
        public static final String LIVE_BATTERY_LVL = "LiveBatteryLevel";

        /***
         * When the progress dialog dismiss setting the button on error to enabled.
         */
        public static final String PROGRESS_DISMISS_ON_ERROR = "ProgressDismissOnError";

        /***
         * The value of the live battery level.
         */
        public static final String LIVE_BATTERY_LVL_VALUE = "LiveBatteryLevelValue";

        /**
         * It's for the inner alarm handling of the app.
         */
        public static final String ESCALATED_PANIC_ALARM = "escalated_panic_alarm";
        public static final String ACTIVATE_KEYFOB_ALERT = "activate_keyfob_alert";

        /**
         * Whether the scroll listener is used.
         */
        public static final String IS_SCROLL = "is_scroll_listener";

        /**
         * Keys to be used with intents.
         */
        public static final String FRAGMENT_NAME = "fragmentName";
        public static final String DEVICE_ID = "deviceID";

        /**
         * A broadcast that leads to the pairing screen.
         */
        public static final String GO_TO_PAIR = "GoToPairScreen";

        /**
         * A broadcast for checking the issues.
         */
        public static final String ISSUES_CHECK_BROADCAST = "IssuesCheckBroadcast";

        /***
         * An intent broadcast that carries the reason why the device was rejected from the pairing of the user.
         */
        public static final String REJECTION_SSN_UPDATE = "RejectionSSNUpdate";

        /***
         * The key of the safe list passed to the safe list holder activity.
         */
        public static final String SAFE_LIST = "SafeListParcelable";

        /***
         * A constant string to decide whether we are dealing with a promo or not.
         */
        public static final String IS_PROMO_DEVICE = "isPromoDevice";

        /***
         * Whether it's from the promo.
         */
        public static final String IS_FROM_PROMO = "is_from_promo";

        /***
         * A key to the resources ot the alert types.
         */
        public static final String KEYFOB = "keyfob";

        /***
         * A key to the resources ot the alert types.
         */
        public static final String KATANA_DEVICE = "katana_device";

        /***
         * The start video playing in full screen.
         */
        public static final String START_VIDEO = "start_video";

        /***
         * If the key fob is connected.
         */
        public static final String IS_KEYFOB_CONNECTED = "is_keyfob_connected";

        /***
         * Pausing the video.
         */
        public static final String PAUSE_VIDEO = "pause_video";

        /***
         * Passing the uri of the picked image.
         */
        public static final String GOOGLE_IMAGE_URI = "GoogleImageUri";

        /***
         * The save button was pressed.
         */
        public static final String SAVE_PRESSED = "save_pressed";

        /***
         * Is user from my devices.
         */
        public static final String IS_FROM_MY_DEVICES = "is_from_my_devices";

        /***
         * Sending the text of the device's name.
         */
        public static final String KATANA_DEVICE_NAME = "device_name";

        /***
         * Continue button from the tutorial.
         */
        public static final String CONTINUE = "ContinueFromTutorial";
        public static final String IS_FROM_APP = "isFromApp";
        public static final String GET_FROM_PHONEBOOK = "GetFromPhoneBook";
    }

    /**
     * Constants that are related to DB related information.
     */
    public static final class DbConsts {

        /**
         * Keys for activation and deactivation of the device handling and alarm escalation.
         */
        public static final String ALARM_OFF_ID = "0";
        /**
         * ALARM_OFF_ID is the string form of ALARM_OFF, and "0".equals(0) is false. Compare string
         * ids with this constant and int fields with ALARM_OFF; String.valueOf(ALARM_OFF) gives
         * "0".
         */
        public static final int ALARM_OFF = 0;
        public static final int ALARM_ON = 1;
        public static final int ALARM_PANIC = 2;
        /**
         * ALARM_SILENT and ALARM_ON are both 1, so a switch cannot list both as case labels, since
         * the compiler rejects duplicate constants. A stored 1 also never tells which of the two
         * was meant.
         */
        public static final int ALARM_SILENT = 1; //same as alarm on in escalation of alarms
        public static final int ALARM_WALK_W_ME = 3;

        /***
         * Key constants for adding and removing safe list users.
         */
        public static final int ADD_USER = 1;
        public static final int REMOVE_USER = 0;

        /***
         * The keys of the responses and their statuses.
         */
        public static final int RESPONSE_I_CAN_HELP = 1;
        /**
         * The response values and the status values are two separate scales that reuse the same
         * numbers. RESPONSE_NOTHING and RESPONSE_STATUS_PENDING are both 0, I_CAN_HELP and
         * SENT_SMS are both 1, and I_CAN_NOT_HELP and SENT_EMAIL are both 2. A bare int therefore
         * does not say which field it came from.
         */
        public static final int RESPONSE_NOTHING = 0;
        public static final int RESPONSE_I_CAN_NOT_HELP = 2;
        public static final int RESPONSE_STATUS_PENDING = 0;
        public static final int RESPONSE_STATUS_SENT_SMS = 1;
        public static final int RESPONSE_STATUS_SENT_EMAIL = 2;
        /**
         * SENT_BOTH (3) equals SENT_SMS | SENT_EMAIL (1 | 2). FAILED_BOTH is -1, which has all
         * bits set, so any bitwise test for SMS or e-mail also succeeds on it unless -1 is checked
         * first.
         */
        public static final int RESPONSE_STATUS_SENT_BOTH = 3;
        public static final int RESPONSE_STATUS_FAILED_BOTH = -1;

        /**
         * Just a key to tell the app that we have received a list of all the devices.
         */
        public static final String ALL_DEVICES = "all_deviecs_active";

        /**
         * Just a key to be broadcasted when the phone UUID has changed.
         */
        public static final String PHONE_UUID_CHANGED = "phone_uuid_changed";

        /**
         * 24 hours in milliseconds divided by 10.
         */
        public static final long HOURS_24 = 86400000 / 10;

        /**
         * Typical keys for Firebase elements to be compared.
         */
        public static final String DEVICE = "device";
        public static final String KATANA_WALLET = "katana_wallet";
        public static final String KATANA_ARC = "katana_arc";
        public static final String KATANA_KEYFOB = "katana_keyfob";
    }

    /**
     * A class that holds all the references to the firebase database/cloud functions, collections, documents and variable names.
     */
    public static final class DbRefs {

        /**
         * In-Document data fields key name refs with the database.
         */
        public static final String ALARMS = "alarms";
        /**
         * These names must match the names stored in the database exactly, including case. The
         * string value is what is stored and queried, not the constant's name.
         */
        public static final String USERS = "users";
        public static final String TYPE = "type";
        public static final String ID = "id";
        public static final String DEVICES = "devices"; /* our devices collection in the Realtime database*/
        public static final String SAFE_LIST = "safe_list"; /* the safe_list of the users*/
        public static final String SAFE_LIST_AVATARS = "safe_list_avatars"; /* the avatars of the safe_list*/
        public static final String BATTERY_LEVEL_KEY = "battery_level";
        public static final String PHONE_OS = "phone_os";
        public static final String VERSION = "version";
        public static final String ALARM_ID = "alarm_id";
        public static final String LOG = "log";
        public static final String LAST_DEVICE = "last_device_name";
        public static final String ALARMS_RESPONSES = "alarms_responses"; /*alarm responses collection*/
        /**
         * The stored name is "user_avatars", singular, even though the constant is USERS_AVATARS.
         */
        public static final String USERS_AVATARS = "user_avatars"; /*user avatars collection*/
        public static final String ALARM_HISTORY = "alarm_history";
        public static final String TRACKING = "tracking";
        public static final String TRACKING_DATA = "tracking_data";
        /**
         * The alarm type path encapsulated data
         */
        public static final String ALARM_TYPE = "alarm_type";

        /***
         * The key of the last alarm's source.
         */
        public static final String ACTIVATION_SOURCE = "activation_source";

        /**
         * In-Document data fields key name refs with the local storage database.
         */
        public static final String ADDITIONAL_USER_INFO = "additional_user_info";
        public static final String STORAGE_ALARM_SOUNDS = "alarm_sound_files";
        public static final String BATTERY = "battery";
        public static final String BATTERY_INFO = "battery_info";
        public static final String BATTERY_STATUS_ID = "battery_status_id";
        public static final String IBEACON_ID = "ibeacon_id";
        public static final String DEVICE_NAME = "device_name";

        /***
         * The path to the shortcuts of the app used for the actions from the app screen.
         */
        public static final String APP_SHORTCUTS_ALARM_ID = "shortcut_alarm_id";
        public static final String APP_SHORTCUTS_ALARM_CANCEL = "cancel_alarm_shortcut";
        public static final String APP_SHORTCUTS_WWM = "shortcut_wwm";

        /**
         * the key of the alarm that is currently active on the device.
         */
        public static final String ACTIVE_ALARM_ID = "active_alarm_id";
        public static final String ACTIVE_PHONE_UUID = "active_phone_uuid";
        public static final String DEVICE_DATA = "device_data";
        public static final String ACTIVE = "active";
        public static final String TRACKING_ID = "tracking_id";
        public static final String TERMINATED_TIMESTAMP = "terminated_timestamp";
        public static final String DEVICE_TYPE = "device_type";

        /**
         * Subscription date baseline.
         */
        public static final long SUBSCRIPTION_DATE_DEADLINE = 1575158401000L;
        public static final String PURCHASE_CONFIG = "purchase_config";
        public static final String UPDATED_AT = "updated_at";
        public static final String CREATED_AT = "created_at";
        public static final String DID_ESCALATE = "did_escalate";
        public static final String MY_DEVICES = "my_devices";
        public static final String IS_PAIRED = "is_paired";
    }

    /**
     * Battery thresholds and the safe list limit.
     */
    public static final class Control {

        /**
         * The battery level threshold in order for us to say that the battery is great.
         */
        public static final double BATTERY_GREAT_LEVEL = 2.85;

        /**
         * The battery level threshold in order for us to say that the battery is good.
         */
        public static final double BATTERY_GOOD_LEVEL = 2.65;

        /**
         * The Maximum allowed number of users on the safe lists.
         */
        public static final int MAX_NUMBER_SAFE_LIST_MEMBERS = 7;

    }

    /**
     * A class of the subscriptions constants used by the app.
     */
    public static final class Subscriptions {

        /**
         * Subscription types.
         */
        public static final int MONTHLY = 1;
        /**
         * MONTHLY is 1 and ANNUALLY is 2, so a type field left at Java's int default of 0 matches
         * neither.
         */
        public static final int ANNUALLY = 2;
    }

    /**
     * Paths and references that are used by the cloud firestore to find the needed data according to the hierarchy of the database.
     */
    public static class CloudFirestoreReferences {

        /**
         * Encapsulated reference for the users collection.
         */
        public static final class Users {
            /**
             * This is the same string as DbRefs.USERS.
             */
            public static final String COLLECTION_KEY = "users";
        }
        /**
         * Encapsulated reference for the wallet firmware collection.
         */
        public static final class WalletFirmware {
            public static final String WALLET_FIRMWARE = "wallet_firmware";
            public static final String URLS = "urls";
            public static final String URL = "url";
            public static final String CREATED_AT = "created_at";
        }

        /**
         * These are the names for the settings collection: COLLECTION_KEY is the collection
         * itself, and the other two are names used within it.
         */
        public static final class Settings {
            public static final String SETTINGS_UPDATED_AT = "settings_updated_at";
            public static final String COLLECTION_KEY = "settings";
            public static final String ALARM_SETTINGS = "alarm_settings";
        }

        public static final class CrisisCenter {
            public static final String COLLECTION_KEY = "crisis_centers";
        }

        public static final class TutorialScreens {
            public static final String COLLECTION_KEY = "tutorial_screens";
            public static final String COLLECTION_SCREENS_KEY = "screens";
            public static final String OS_ANDROID_KEY = "android";
            /**
             * "sort" is also the SORTING_KEY of OnboardingTutorials and Subscriptions. Changing it
             * here affects only this collection's field name.
             */
            public static final String SORTING_KEY = "sort";
        }

        public static final class OnboardingTutorials {
            public static final String COLLECTION_KEY = "onboarding_tutorials";
            public static final String ID_KEY = "id";
            public static final String SORTING_KEY = "sort";
        }

        public static final class DataUpdateTimestamps {
            public static final String COLLECTION_KEY = "data_update_timestamps";
            public static final String NAME = "name";
            public static final String UPDATED_AT = "updated_at";
            /**
             * WALLET_FIRMWARE, TUTORIAL_SCREENS and CRISIS_CENTERS hold the same strings as the
             * COLLECTION_KEY values of WalletFirmware, TutorialScreens and CrisisCenter.
             * ALARM_SOUNDS ("alarm_sounds") differs from DbRefs.STORAGE_ALARM_SOUNDS
             * ("alarm_sound_files").
             */
            public static final String WALLET_FIRMWARE = "wallet_firmware";
            public static final String TUTORIAL_SCREENS = "tutorial_screens";

            public static final String CRISIS_CENTERS = "crisis_centers";
            public static final String ALARM_SOUNDS = "alarm_sounds";
            public static final String VERSION = "version";
        }

        /**
         * This nested class has the same simple name as Const.Subscriptions. Inside
         * CloudFirestoreReferences the bare name Subscriptions means this one, so the other must
         * be written as Const.Subscriptions there.
         */
        public static final class Subscriptions {
            public static final String PREMIUM = "premium";
            public static final String BASIC = "basic";
            public static final String COLLECTION_KEY = "subscription_products";
            public static final String COLOR = "color";
            public static final String NAME = "name";
            public static final String SORTING_KEY = "sort";
            public static final String COLLECTION_FEATURES_KEY = "features";
            public static final String MONTHLY_ID = "monthly_id";
            public static final String YEARLY_ID = "yearly_id";
            public static final String PROMO_IDS = "promo_ids";
            public static final String ID = "id";
        }

        public static final class MyDevices {
            /**
             * This is the same string as DbRefs.MY_DEVICES.
             */
            public static final String COLLECTION_KEY = "my_devices";
            public static final String MY_DEVICES_UPDATED_AT = "my_devices_updated_at";
        }

        public static final class PeriodicDeviceUpdates {

            public static final String COLLECTION_KEY = "periodic_device_updates";
            public static final String UPDATED_AT = "updated_at";
            public static final String LOCATION = "location";
            public static final String DEVICE_PINGS = "device_pings";
            public static final String ISSUES = "issues";
        }

        public static final class Events {

            public static final String COLLECTION_KEY = "events";
            public static final String BUTTON_PRESSED = "button_pressed";
            public static final String CREATED_AT = "created_at";
        }

        public static final class PromotionalDevices {

            public static final String COLLECTION_KEY = "promotional_devices";
            public static final String IS_USED = "is_used";
        }

    }

    /**
     * Some string constants that are used again and again with the shared preferences to be accessed.
     */
    public static final class Prefs {

        /**
         * A logical flag that tells the app that it's the first application of the app.
         */
        public static final String IS_FIRST_APPLICATION_LAUNCH = "isFirstTimeLaunch";

        /**
         * A key to hold the alert type of a connected keyfob.
         */
        public static final String KEYFOB_ALERT_TYPE = "chosen_alert_type_for_keyfob";

        /**
         * The key to see if we need to enable the keyfob alert type or not.
         */
        public static final String SHOULD_ENABLE_ALERT = "should_enable_alert";

        /**
         * A device UUID identical to the one on the device once stored on the Shared Preference.
         */
        public static final String DEVICE_UUID_FINAL = "DeviceUUIDFinal";

        /**
         * A logical flag that tells if it's the first login.
         */
        public static final String IS_FIRST_LOGIN = "isFirstLogin";

        /***
         * A logical flag that tells if it's the first launch of the location permission.
         */
        public static final String IS_FIRST_LOCATION_PERMISSION_LAUNCH = "isFirstLocationPermissionLaunch";

        /**
         * the last device that the user was connected too.
         */
        public static final String LAST_DEVICE_NAME = "lastDeviceName";

        /**
         * The first device UUID.
         */
        public static final String DEVICE_UUID_1 = "DeviceUUID1";

        /**
         * The second device UUID.
         */
        public static final String DEVICE_UUID_2 = "DeviceUUID2";

        /**
         * A key to know if we need to escalate the alarm.
         */
        public static final String ESCALATE_ALARM = "escalete_alarm";

        /**
         * Whether the device was reconnected.
         */
        public static final String IS_DEVICE_RECONNECTED = "is_device_reconnected";

        /**
         * The shared preference key of the arc's device name.
         */
        public static final String ARC_DEVICE_NAME = "ArcDeviceName";

        /**
         * An iBeacon id, will be used for the iBeacon filtering purposes.
         */
        public static final String IBEACON_ID = "iBeaconId";

        /**
         * The number of failures of connecting to the device.
         */
        public static final String DEVICE_CONNECT_FALIURE_NO = "DeviceConnectFaliureNo";

        /**
         * A time key related to the device.
         */
        public static final String DEVICE_TIME = "device_long";

        /**
         * Whether the device was checked on sign-up.
         */
        public static final String DEVICE_CHECKED_LOGIN = "device_checked_signup";

        /***
         * User's name info.
         */
        public static final String MY_NAME = "MyName";

        /**
         * If the state of the Bluetooth is now on/off.
         */
        public static final String IS_BLUETOOTH_ON = "IsBluetoothOn";

        /**
         * A key to used to describe if we are paired with the device.
         */
        public static final String IS_PAIRED = "IsPairedWithDevice";

        /**
         * The timestamp of the app version.
         */
        public static final String APP_VERSION_TIMESTAMP = "AppVersionTimestamp";

        /**
         * Whether the pairing is done.
         */
        public static final String IS_PAIRING_DONE = "IsPairingDone";

        /**
         * Whether the pairing was skipped.
         */
        public static final String IS_PAIRING_SKIPPED = "IsPairingSkipped";

        /**
         * The key of the preference that tells us if the pairing screen was shown.
         */
        public static final String IS_PAIRING_SHOWN = "IsPairingShown";

        /**
         * Whether the device is connected now.
         */
        public static final String IS_DEVICE_CONNECTED_NOW = "isDeviceConnected";

        /**
         * The timestamp of the device connection.
         */
        public static final String IS_DEVICE_CONNECTED_TIMESTAMP = "IsDeviceConnectedFirmwareVersionTimestamp";

        /**
         * The remember me flag.
         */
        public static final String REMEMBER_ME = "RememberMe";

        /**
         * If there is no connectivity.
         */
        public static final String NO_CONNECTIVITY = "NoConectivityFlag";

        /**
         * A key to hold the user internet connectivity state.
         */
        public static final String IS_INTERNET_AVAILABLE = "IsInternetAvailable";

        /**
         * The latest wallet firmware version.
         */
        public static final String LATEST_WALLET_VERSION = "latest_wallet_version";

        /**
         * Whether the wallet should be updated.
         */
        public static final String SHOULD_WALLET_UPDATE = "shouldWalletUpdate";

        /**
         * A preference that holds up which of the alarms is active.
         */
        public static final String ACTIVE_ALARM_TYPE = "ActiveAlarmType";

        /**
         * A preference that holds the id of the active alarm.
         */
        public static final String ACTIVE_ALARM_ID = "ActiveAlarmId";

        /**
         * The local timestamp of the active alarm.
         */
        public static final String ACTIVE_ALARM_LOCAL_TIMESTAMP = "ActiveAlarmLocalTimestamp";

        /**
         * the id of the active alarm's response.
         */
        public static final String ACTIVE_ALARM_RESPONSE_ID = "ActiveAlarmResponseId";

        /**
         * the current battery level of the device.
         */
        public static final String BATTERY_LEVEL = "batteryLevel";

        /***
         * Whether the user is subscribed with Stripe.
         */
        public static final String IS_USER_STRIPE_SUBSCRIBED = "stripeSubscribed";

        /**
         * Skipped the promo.
         */
        public static final String SKIPPED_PROMO = "skipped_promo";

        /***
         * The original music stream volume.
         */
        public static final String USER_MUSIC_VOLUME = "stream_volume_level";
        /**
         * These are SharedPreferences keys. If one is renamed, reads fall back to their default,
         * because values saved under the old key are no longer found.
         */
        public static final String IS_KEYFOB_PAIRED = "is_keyfob_paired";
        public static final String FIREBASE_TOKEN = "FirebaseTokenLocal";
        public static final String LOCATION_PROVIDER_CHANGED = "LocationProviderChanged";
        public static final String IS_LOCATION_SERVICES_ON = "AreLocationServicesON";
        public static final String ALARM_FOLDER_PATH = "alarm_folder_path";
        public static final String COUNTRY_CODE = "country_code";
        /**
         * This is a value, not a key: an uppercase ISO 3166 country code. Locale.getCountry()
         * returns uppercase codes, while TelephonyManager's country-ISO getters return lowercase,
         * so an equals check against those needs the same case.
         */
        public static final String COUNTRY_CODE_US = "US";

        /***
         * For when the user signs up.
         */
        public static final String SIGNING_UP = "signingUp";
        public static final String IS_PHONE_CONTACT_UPDATED = "isPhoneContactUpdated";

        /***
         * Marks that the subscription is the only issue.
         */
        public static final String IS_SUBSCRIPTION_ONLY_ISSUE = "isSubsOnlyIssue";
        /**
         * This preference key ("app_was_updated") is a different string from
         * IntentData.APP_UPDATED ("app_updated"), so the two are not interchangeable.
         */
        public static final String APP_WAS_UPDATED = "app_was_updated";
        public static final String START_VIDEO_PRESSED = "start_video_pressed";

        /***
         * The id of the user's promo.
         */
        public static final String SUBSCRIPTION_PROMO_ID = "id_for_promo";
        public static final String USER_HAS_PROMO = "user_has_promo_sub";
        public static final String SHARE_TIME = "share_long";
        public static final String RATE_TIME = "rate_us_long";
        public static final String ALREADY_RATED = "user_already_rated";

        /***
         * Contacts, beacon, alarm and key fob flags.
         */
        public static final String USER_DECLINED = "user_declined_adding_contacts";
        public static final String ALL_KATANA_CONTACTS_ADDED = "all_contacts_added";
        public static final String IS_BEACON_ADDED = "is_beacon_added";
        public static final String ARC_IBEACON_ID = "arc_ibeacon_id";
        public static final String IS_ALARM_ON = "IsAlarmONPrefs";
        public static final String IS_KEYFOB_AVAILABLE = "is_keyfob_available";
        public static final String IS_LINK_LOSS = "isLinkLoss";

        /**
         * Key for whether the onboarding summary should be shown.
         */
        public static final String SHOULD_SHOW_ONBOARDING_SUMMARY = "ShouldShowOnboardingSummary";
    }

    /**
     * E-mail addresses that the app uses.
     */
    public static final class Emails {

        /**
         * The support e-mail address.
         */
        public static final String KATANA_SUPPORT = "support@vendor.example";
    }

    /**
     * URL's that the app calls.
     */
    public static final class Url {

        /**
         * A url that opens the product page in the store website.
         */
        public static final String BUY_KATANA_URL = "https://www.vendor.example/safety-wallet/";

        /**
         * Privacy policy website url.
         */
        public static final String PRIVACY_POLICY_URL = "https://www.vendor.example/privacy-policy/";

        /**
         * Terms and conditions website url.
         */
        public static final String TERMS_CONDITIONS_URL = "https://www.vendor.example/terms-and-conditions/";

        /**
         * Social media links.
         */
        public static final String KATANA_FACEBOOK = "https://www.facebook.com/vendor/";
        public static final String KATANA_INSTAGRAM = "https://www.instagram.com/vendor/";
        public static final String KATANA_LINKEDIN = "https://www.linkedin.com/company/vendor/";
        public static final String BUY_ARC = "https://shop.vendor.example/collections/arcs";
        public static final String KATANA_SUPPORT_PAGE = "https://support.vendor.example/hc/en-us";
    }

    /**
     * BASE_URL has no trailing slash and every path below begins with one, so BASE_URL +
     * API_SEND_SMS joins them with a single slash. Adding a slash to either side would double it.
     */
    public static final class Api {

        /**
         * The base url of the alert server.
         */
        public static final String BASE_URL = "https://alert.vendor.example";

        /**
         * A path that pings the server about the arrival of a user.
         */
        public static final String API_I_AM_OK = "/User/sendImOk";

        /**
         * A request to send the fallback SMS of the alarm.
         */
        public static final String API_SEND_SMS = "/User/sendSMS";

        public static final String API_ADD_REMOVE_USER = "/User/sendMessageSafeList";

        /**
         * Account verification from SMS args.
         */
        public static final String API_VERIFY_SMS = "/User/verifySMS";

        /***
         * Api for updating the account.
         */
        public static final String API_UPDATE_ACCOUNT = "/User/accountUpdate";

        /**
         * The path of the escalated alarm.
         */
        public static final String API_ALARM = "/SafeList/escalatedAlarm";

        /**
         * Sending to SafeList notice of Alarm.
         */
        public static final String API_NOTIFY_WRISTBAND_EVENT = "/User/notifySafeListFavorites";

        /***
         * Log the battery event of the user.
         */
        public static final String API_LOG_BATTERY_EVENT = "/Application/logBatteryLevel";

        /***
         * Get the version of current app.
         */
        public static final String API_APP_VERSION = "/Application/getVersion";

        /***
         * Subscribing to the service.
         */
        public static final String API_SUBSCRIPTION = "/ServiceSubscription/add";

        /***
         * Acknowledging the subscription.
         */
        public static final String API_SUBSCRIPTION_ACKNOWLEDGE = "/ServiceSubscription/validateReceipt";
    }

    /**
     * The file name and path of the alarm audio files.
     */
    public static final class LocalFiles {

        /**
         * The folder path for all the audio files that would be downloaded to this application.
         */
        public static final String FOLDER_NAME = "katana_alarms";

    }

    /**
     * The sources an alarm can be activated from.
     */
    public static final class AlarmSource {

        /**
         * A key that indicates that the alarm was activated from the arc.
         */
        public static final String SOURCE_ARC = "arc";

        /**
         * A key that indicates that the alarm was activated from the app alone.
         */
        public static final String SOURCE_APP = "app";

        /***
         * A key that indicates that the alarm was activated from the wallet.
         */
        public static final String SOURCE_WALLET = "wallet";

        /***
         * A key that indicates that the alarm was activated from the key fob.
         */
        public static final String SOURCE_KEY_FOB = "key_fob";

        /**
         * The device codes of the alarm sources.
         */
        public static final int DEVICE_ARC = 1;
        /**
         * Codes 0 to 3 are all in use, so a new source needs 4 or higher along with a matching
         * SOURCE_ string above.
         */
        public static final int DEVICE_APP = 0; /* the default value of an app*/
        public static final int DEVICE_KEY_FOB = 2;
        public static final int DEVICE_WALLET = 3;
    }
}
